package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.e1c.mobile.orders.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ErrorActivityTest {
  @Test
  public void moreShowsTheStackAndCopyPutsItOnTheClipboardAndOkFinishes() {
    String stack = "java.lang.IllegalStateException: order list broken\n\tat com.e1c.mobile.App";
    ErrorActivity activity = Robolectric.buildActivity(ErrorActivity.class,
        new Intent().putExtra("stack", stack)).setup().get();
    TextView text = activity.findViewById(R.id.error_text);
    View copy = activity.findViewById(R.id.error_btn_copy);
    assertEquals(activity.getString(R.string.error_text), text.getText().toString());
    assertEquals(View.GONE, copy.getVisibility());

    activity.findViewById(R.id.error_btn_more).performClick();
    assertEquals(stack, text.getText().toString());
    assertEquals(View.VISIBLE, copy.getVisibility());

    copy.performClick();
    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
    assertEquals(stack, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

    activity.findViewById(R.id.error_btn_ok).performClick();
    assertTrue(activity.isFinishing());
  }
}
