package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativeCalls.ShadowStarter.class)
public class AppStartTest {
  /** A link as a browser hands it on: the data and its type, with no extras. */
  static Intent deepLink(String link) {
    return new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(link), "text/plain");
  }

  @Before
  public void clear() {
    NativeCalls.calls.clear();
  }

  @Test
  public void deepLinkLaunchStartsNativeWithTheLinkAsFirstLaunch() {
    Robolectric.buildActivity(App.class, deepLink("orders://order/42")).setup();

    assertEquals(Collections.singletonList("startWithDeepLink(orders://order/42, true)"), NativeCalls.calls);
  }

  @Test
  public void deepLinkResolvesToAppThroughTheManifest() {
    List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
        .queryIntentActivities(deepLink("orders://order/42"), 0);

    assertEquals(1, found.size());
    assertEquals(App.class.getName(), found.get(0).activityInfo.name);
  }

  @Test
  public void sharedFileIsAddedThenStartsAFileShare() {
    Intent send = new Intent(Intent.ACTION_SEND).setType("application/pdf")
        .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://files/doc.pdf"));

    Robolectric.buildActivity(App.class, send).setup();

    assertEquals(Arrays.asList("addFileShareUri(content://files/doc.pdf, application/pdf)",
        "startWithFileShare(true, false)"), NativeCalls.calls);
  }

  @Test
  public void newIntentWhileRunningDispatchesAsALaterLaunch() {
    ActivityController<App> app = Robolectric.buildActivity(App.class).setup();
    assertTrue(NativeCalls.calls.isEmpty());

    app.newIntent(deepLink("orders://order/7"));

    assertEquals(Collections.singletonList("startWithDeepLink(orders://order/7, false)"), NativeCalls.calls);
  }

  @Test
  public void startCommandBroadcastIsIgnoredWithoutTheDeveloperAsset() {
    Robolectric.buildActivity(App.class).setup();
    Application context = RuntimeEnvironment.getApplication();
    Intent command = new Intent("com.e1c.mobile.START_CMD").putExtra("cmd", "/Ufile:///sdcard/app.cf");
    assertTrue(shadowOf(context).hasReceiverForIntent(command));

    context.sendBroadcast(command);
    shadowOf(Looper.getMainLooper()).idle();

    assertTrue(NativeCalls.calls.isEmpty());
    assertNull(Starter.command);
  }

  @Test
  public void uncaughtExceptionOpensErrorActivityWithTheStack() {
    Robolectric.buildActivity(App.class).setup();
    Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();

    handler.uncaughtException(Thread.currentThread(), new IllegalStateException("order list broken"));

    Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(ErrorActivity.class.getName(), started.getComponent().getClassName());
    assertTrue(started.getStringExtra("stack").contains("IllegalStateException: order list broken"));
  }

  @Test
  public void startActivityAndWaitReturnsTheResultOfTheStartedActivity() throws Exception {
    final App app = Robolectric.buildActivity(App.class).setup().get();
    final Intent consent = new Intent("android.media.projection.action.CONSENT");
    Thread waiter = new Thread(new Runnable() {
      @Override
      public void run() {
        App.startActivityAndWait(consent, true, 5000);
      }
    });
    waiter.start();
    while (shadowOf(app).peekNextStartedActivityForResult() == null) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }

    Intent data = new Intent().putExtra("token", 1);
    shadowOf(app).receiveResult(consent, Activity.RESULT_OK, data);
    waiter.join(5000);

    assertEquals(Activity.RESULT_OK, App.sActivityResultCode);
    assertEquals(data, App.sActivityResultData);
  }
}
