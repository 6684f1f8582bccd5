package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UIViewTest {
  /** Syncs visibility, background colour, bounds and position as native code does. */
  static void sync(IView view, boolean visible, int background, float width, float height, float x, float y) {
    view.doSync(false, false, true, visible, false, 0, 0, false, 0, true, background,
        true, 0, 0, width, height, true, x, y, false, 0, false, 0, 0, false, 0, false, false,
        0, 0, 0, 0, false, null, null, false, 0, 0, 0, 0, 0, false, 0, 0, 0, 0, false, 0,
        false, false, false, 0, 0, false, false);
  }

  static void syncAlpha(IView view, float alpha) {
    view.doSync(false, false, false, false, false, 0, 0, false, 0, false, 0,
        false, 0, 0, 0, 0, false, 0, 0, false, 0, false, 0, 0, true, alpha, false, false,
        0, 0, 0, 0, false, null, null, false, 0, 0, 0, 0, 0, false, 0, 0, 0, 0, false, 0,
        false, false, false, 0, 0, false, false);
  }

  @Test
  public void syncedChildIsLaidOutAroundItsPositionThenRemoved() {
    App app = Robolectric.buildActivity(App.class).setup().get();
    UIView child = new UIView();
    UIView other = new UIView();

    app.mainView.doSyncChildren(new IView[] {child, other});
    sync(child, false, Color.RED, 100, 50, 200, 100);
    shadowOf(Looper.getMainLooper()).idle();

    assertSame(child, app.mainView.getChildAt(0));
    assertEquals(100, child.getWidth());
    assertEquals(50, child.getHeight());
    assertEquals(150f, child.getTranslationX(), 0);
    assertEquals(75f, child.getTranslationY(), 0);
    assertEquals(View.INVISIBLE, child.getVisibility());
    assertEquals(Color.RED, ((ColorDrawable) child.getBackground()).getColor());

    app.mainView.doSyncChildren(new IView[] {other});

    assertNull(child.getParent());
    assertSame(other, app.mainView.getChildAt(0));
  }
}
