/*
 * Lets native code run work on Java threads. Work items and timers go to the shared executor, and
 * ucall and hourglass sync are posted to the current activity's UI thread. Each runnable holds
 * only a native handle and passes it to its matching native callback, so the native side decides
 * what the handle means. The executor must be assigned before any dispatch.
 */
package com.e1c.mobile;

import android.app.Activity;

import androidx.annotation.Keep;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class UIThread {
  /**
   * dispatchWorkItem and dispatchTimer throw a NullPointerException if this is still null.
   */
  public static ScheduledThreadPoolExecutor executor;
  public static UCallRunnable ucallTask = new UCallRunnable();
  public static native void workItemCallback(long task);
  public static native void timerCallback(long task);
  public static native void NativeHourglassSync();
  public static native void PerformOnSystemThread(long task);
  
  @Keep
  public static void syncHourglassOnUIThread() {
    Activity a = App.sActivity;
    // With no activity, the hourglass sync is skipped.
    if (a != null)
      a.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          NativeHourglassSync();
        }
      });
  }

  @Keep
  public static void dispatchWorkItem(long handle) {
    executor.execute(new WorkItemRunnable(handle));
  }

  @Keep
  public static void dispatchTimer(long handle, long millis) {
    // The timer runs once on an executor thread, not the UI thread; with millis of 500, it runs
    // half a second later.
    executor.schedule(new TimerRunnable(handle), millis, TimeUnit.MILLISECONDS);
  }

  @Keep
  public static void ucall(long handle) {
    Activity a = App.sActivity;
    // With no activity, the call is dropped. Each call posts its own task, so calls from several
    // threads keep their handles.
    if (a != null) {
      UCallRunnable task = new UCallRunnable();
      task.handle = handle;
      a.runOnUiThread(task);
    }
  }

  public static class WorkItemRunnable implements Runnable {
    public long handle;

    public WorkItemRunnable(long _handle) {
      handle = _handle;
    }

    public void run() {
      workItemCallback(handle);
    }
  }

  public static class TimerRunnable implements Runnable {
    public long handle;

    public TimerRunnable(long _handle) {
      handle = _handle;
    }

    public void run() {
      timerCallback(handle);
    }
  }

  public static class UCallRunnable implements Runnable {
    public long handle;
    /**
     * Because the constructor is private, only UIThread can create these tasks.
     */
    private UCallRunnable() {}
    public void run() {
      PerformOnSystemThread(handle);
    }
  }
}
