package com.e1c.mobile;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Static helpers and flags shared by the app's classes.
 */
public class Utils {
  /** Turns on the classes' trace output. */
  public static boolean debugEnabled;

  /** A string of the native core's own resources, by its key. */
  public static native String NativeLoadString(String key);

  public static CharSequence getAppName(Context context) {
    return context.getApplicationInfo().loadLabel(context.getPackageManager());
  }

  public static int getStatusBarHeight() {
    Resources resources = App.sActivity.getResources();
    int id = resources.getIdentifier("status_bar_height", "dimen", "android");
    return id > 0 ? resources.getDimensionPixelSize(id) : 0;
  }

  public static Point getScreenSize() {
    Point size = new Point();
    App.sActivity.getWindowManager().getDefaultDisplay().getSize(size);
    return size;
  }

  public static Path createRoundRectPath(float left, float top, float right, float bottom, float radius) {
    Path path = new Path();
    path.addRoundRect(new RectF(left, top, right, bottom), radius, radius, Path.Direction.CW);
    return path;
  }

  /** Debuggable builds request test ads. */
  public static boolean isTestMode(Context context) {
    return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
  }

  /** This device's id (ANDROID_ID). */
  public static String getDeviceId(Context context) {
    return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
  }

  /** The MD5 of the text in hex, as ad networks name a test device. */
  public static String hash(String text) {
    try {
      byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(text).getBytes(StandardCharsets.UTF_8));
      return String.format("%032x", new BigInteger(1, digest));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  /** The app's private files directory. */
  public static String getDataDirectory() {
    return App.sActivity.getFilesDir().getAbsolutePath();
  }

  /** The app's own documents directory, which other apps get files of through ExFileProvider. */
  public static String getExchangeDirectory() {
    File dir = App.sActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
    return (dir != null ? dir : new File(App.sActivity.getFilesDir(), "exchange")).getAbsolutePath();
  }
}
