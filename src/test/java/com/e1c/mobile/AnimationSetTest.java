package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.e1c.mobile.anim.AnimationSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnimationSetTest {
  UIView view;

  @Before
  public void start() {
    App app = Robolectric.buildActivity(App.class).setup().get();
    view = new UIView();
    app.mainView.doSyncChildren(new IView[] {view});
    UIViewTest.sync(view, true, 0, 100, 50, 50, 25);
  }

  /** Runs the view's animations to the given time, as drawing does. */
  Transformation runTo(long time) {
    Transformation t = new Transformation();
    view.getAnimation().getTransformation(time, t);
    return t;
  }

  @Test
  public void positionAnimationMovesTheViewFromWhereItIsToItsEndValue() {
    Animation move = AnimationSet.createPositionAnimation(true, 0, 300, 0, 200, view);
    AnimationSet.addAnimation(view, move, 100, 0, 0, false, 0, 11);
    AnimationSet set = (AnimationSet) view.getAnimation();
    PointF position = new PointF();

    runTo(1000);
    runTo(1050);
    view.getPosition(position);
    assertEquals(new PointF(175, 112.5f), position);

    runTo(1100);
    view.getPosition(position);
    assertEquals(new PointF(300, 200), position);
    assertTrue(set.isIdle());
  }

  @Test
  public void alphaSetWhileItsAnimationRunsIsAppliedWhenItFinishes() {
    AnimationSet.addAnimation(view, AnimationSet.createAlphaAnimation(false, 1f, 0.2f, view), 100, 0, 0, false, 0, 12);

    runTo(1000);
    assertEquals(0.6f, runTo(1050).getAlpha(), 0.001f);
    UIViewTest.syncAlpha(view, 0.8f);
    assertEquals(1f, view.getAlpha(), 0);

    runTo(1100);
    assertEquals(0.8f, view.getAlpha(), 0);
  }

  @Test
  public void alphaRotationAndScaleEndAtTheirEndValuesFromAViewValueThatIsNotNeutral() {
    view.setAlpha(0.8f);
    view.setRotation(90);
    view.setScaleX(2);
    view.setScaleY(3);
    AnimationSet.addAnimation(view, AnimationSet.createAlphaAnimation(true, 0, 0.3f, view), 100, 0, 0, false, 0, 13);
    AnimationSet.addAnimation(view, AnimationSet.createRotateAnimation(true, 0, 180, view), 100, 0, 0, false, 0, 14);
    AnimationSet.addAnimation(view, AnimationSet.createScaleAnimation(true, 0, 1, 0, 1, view), 100, 0, 0, false, 0, 15);

    runTo(1000);
    runTo(1100);

    assertEquals(0.3f, view.getAlpha(), 0);
    assertEquals(180f, view.getRotation(), 0);
    assertEquals(1f, view.getScaleX(), 0);
    assertEquals(1f, view.getScaleY(), 0);
  }
}
