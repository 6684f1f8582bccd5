package com.e1c.mobile;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.MimeTypeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in Robolectric the way Android launches it, prints the calls that reached the
 * native core and writes the window to target/start.png. Run as the README says:
 *   -Dstart=              the launcher intent
 *   -Dstart=view:URI      a deep link (a text-typed VIEW intent)
 *   -Dstart=send:FILE     a file shared with the app (a SEND intent with its uri)
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NativeCalls.ShadowStarter.class, NativeCalls.ShadowUIThread.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
  @Test
  public void start() throws Exception {
    String start = System.getProperty("start", "");
    Intent intent;
    if (start.startsWith("view:")) {
      intent = AppStartTest.deepLink(start.substring(5));
    } else if (start.startsWith("send:")) {
      File file = new File(start.substring(5)).getAbsoluteFile();
      String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
          MimeTypeMap.getFileExtensionFromUrl(file.getName()));
      intent = new Intent(Intent.ACTION_SEND).setType(type != null ? type : "*/*")
          .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
    } else {
      intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    // Android resolves the intent through the manifest's filters, then launches what it found.
    ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
    assertNotNull("No activity of the manifest takes " + intent, target);
    intent.setClassName(target.activityInfo.packageName, target.activityInfo.name);
    Activity app = Robolectric.buildActivity(Class.forName(target.activityInfo.name).asSubclass(Activity.class), intent)
        .setup().get();
    shadowOf(Looper.getMainLooper()).idle();

    View window = app.getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
    window.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream("target/start.png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }

    System.out.println("Launched " + intent);
    System.out.println("Reached the native core:");
    for (String call : NativeCalls.calls)
      System.out.println("  " + call);
    System.out.println("Window " + window.getWidth() + "x" + window.getHeight() + " written to target/start.png");
  }
}
