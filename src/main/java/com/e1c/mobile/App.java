package com.e1c.mobile;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * The launcher activity. It hosts mainView, the root of the views that native code creates, hands
 * launch intents to Starter, forwards its lifecycle to the registered listeners and answers the
 * activities it starts for a result.
 */
public class App extends Activity {
  public static App sActivity;

  public static int sActivityResultCode;
  public static Intent sActivityResultData;
  public static final Object sActivityResultLock = new Object();
  public static boolean sWaitingForResult;

  public UIView mainView;
  public boolean mIsActive;
  public ArrayList<LifecycleListener> lifecycleListeners = new ArrayList<>();

  public interface LifecycleListener {
    void onStart();
    void onResume();
    void onPause();
    void onStop();
    void onDestroy();
    void onRotate();
  }

  public static native void NativeOnLowMemory();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    sActivity = this;
    Utils.getScreenOrientation(); // sets Utils.naturalOrientation for the capture screen
    Thread.setDefaultUncaughtExceptionHandler(
        new ErrorHandler(getApplicationContext(), Thread.getDefaultUncaughtExceptionHandler()));
    if (UIThread.executor == null)
      UIThread.executor = new ScheduledThreadPoolExecutor(Runtime.getRuntime().availableProcessors());

    Starter.handleIntent(getIntent());
    PushNotificationService.storeNotificationFromIntent(getIntent());

    mainView = new UIView(this);
    setContentView(mainView);

    Starter.dispatchPending(true);
    if (Starter.command != null) {
      Starter.startCmd(Starter.command);
      Starter.command = null;
    }
  }

  /**
   * Shows an uncaught exception's stack in ErrorActivity, which runs in a process of its own, and
   * then hands the exception on to the handler that was there before.
   */
  public static class ErrorHandler implements Thread.UncaughtExceptionHandler {
    public final Context context;
    public final Thread.UncaughtExceptionHandler previous;

    public ErrorHandler(Context context, Thread.UncaughtExceptionHandler previous) {
      this.context = context;
      this.previous = previous instanceof ErrorHandler ? ((ErrorHandler) previous).previous : previous;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
      StringWriter stack = new StringWriter();
      error.printStackTrace(new PrintWriter(stack));
      Intent intent = new Intent(context, ErrorActivity.class);
      intent.putExtra("stack", stack.toString());
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(intent);
      if (previous != null)
        previous.uncaughtException(thread, error);
    }
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    Starter.handleIntent(intent);
    PushNotificationService.storeNotificationFromIntent(intent);
    Starter.dispatchPending(false);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == 7000 || requestCode == 8000) {
      if (resultCode != RESULT_OK || data == null) {
        FilePicker.reportResult(1);
        return;
      }
      long callback = FilePicker.pendingCallback;
      ClipData clip = data.getClipData();
      if (requestCode == 8000)
        FilePicker.NativeSetPickedDirectory(callback, String.valueOf(data.getData()));
      else if (clip != null)
        for (int i = 0; i < clip.getItemCount(); i++)
          FilePicker.NativeAddPickedFile(callback, clip.getItemAt(i).getUri().toString());
      else
        FilePicker.NativeAddPickedFile(callback, String.valueOf(data.getData()));
      FilePicker.reportResult(0);
      return;
    }
    synchronized (sActivityResultLock) {
      sActivityResultCode = resultCode;
      sActivityResultData = data;
      sWaitingForResult = false;
      sActivityResultLock.notifyAll();
    }
  }

  public static void startActivityIntent(final Intent intent, final boolean forResult, final int requestCode) {
    final App activity = sActivity;
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (forResult)
          activity.startActivityForResult(intent, requestCode);
        else
          activity.startActivity(intent);
      }
    });
  }

  /**
   * Starts the activity and waits at most timeoutMillis for its result, which is then read from
   * sActivityResultCode and sActivityResultData. Must not be called on the UI thread.
   */
  public static void startActivityAndWait(Intent intent, boolean forResult, int timeoutMillis) {
    synchronized (sActivityResultLock) {
      sActivityResultCode = RESULT_CANCELED;
      sActivityResultData = null;
      sWaitingForResult = true;
      startActivityIntent(intent, forResult, 0);
      long end = SystemClock.uptimeMillis() + timeoutMillis;
      long left;
      while (sWaitingForResult && (left = end - SystemClock.uptimeMillis()) > 0) {
        try {
          sActivityResultLock.wait(left);
        } catch (InterruptedException e) {
          break;
        }
      }
      sWaitingForResult = false;
    }
  }

  public static void clearFocus(View view) {
    view.clearFocus();
  }

  @Override
  public void onStart() {
    super.onStart();
    for (LifecycleListener listener : new ArrayList<>(lifecycleListeners))
      listener.onStart();
  }

  @Override
  public void onResume() {
    super.onResume();
    mIsActive = true;
    for (LifecycleListener listener : new ArrayList<>(lifecycleListeners))
      listener.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();
    mIsActive = false;
    for (LifecycleListener listener : new ArrayList<>(lifecycleListeners))
      listener.onPause();
  }

  @Override
  public void onStop() {
    super.onStop();
    for (LifecycleListener listener : new ArrayList<>(lifecycleListeners))
      listener.onStop();
  }

  @Override
  public void onDestroy() {
    for (LifecycleListener listener : new ArrayList<>(lifecycleListeners))
      listener.onDestroy();
    if (sActivity == this)
      sActivity = null;
    super.onDestroy();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    for (LifecycleListener listener : new ArrayList<>(lifecycleListeners))
      listener.onRotate();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
    NativeOnLowMemory();
  }
}
