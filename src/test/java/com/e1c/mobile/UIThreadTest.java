package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativeCalls.ShadowUIThread.class)
public class UIThreadTest {
  @Test
  public void workItemAndTimerReachTheirCallbacksWithTheirHandles() throws Exception {
    NativeCalls.calls.clear();
    Robolectric.buildActivity(App.class).setup();

    UIThread.dispatchWorkItem(7);
    UIThread.dispatchTimer(8, 20);
    for (int i = 0; i < 500 && NativeCalls.calls.size() < 2; i++)
      Thread.sleep(10);

    assertEquals(new HashSet<>(Arrays.asList("workItemCallback(7)", "timerCallback(8)")),
        new HashSet<>(NativeCalls.calls));
  }

  @Test
  public void callsForTheUiThreadEachRunWithTheirOwnHandle() throws Exception {
    Robolectric.buildActivity(App.class).setup();
    NativeCalls.calls.clear();

    // Native threads ask twice before the UI thread gets to run.
    Thread nativeThread = new Thread(() -> {
      UIThread.ucall(1);
      UIThread.ucall(2);
    });
    nativeThread.start();
    nativeThread.join();
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals(Arrays.asList("PerformOnSystemThread(1)", "PerformOnSystemThread(2)"), NativeCalls.calls);
  }
}
