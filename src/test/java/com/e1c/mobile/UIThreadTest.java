package com.e1c.mobile;

import static org.junit.Assert.assertEquals;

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
}
