package com.e1c.mobile;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Environment;
import android.provider.Settings;
import android.view.Display;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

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

  /** Whether the device's natural orientation is portrait; getScreenOrientation keeps it. */
  public static boolean naturalOrientation = true;

  /** The current screen orientation as an ActivityInfo.SCREEN_ORIENTATION_* value. */
  public static int getScreenOrientation() {
    Display display = App.sActivity.getWindowManager().getDefaultDisplay();
    Point size = new Point();
    display.getSize(size);
    int rotation = display.getRotation();
    boolean turned = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
    naturalOrientation = (size.y >= size.x) != turned;
    int[] orientations = naturalOrientation
        ? new int[] {ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE}
        : new int[] {ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT,
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT};
    return orientations[rotation];
  }

  public static int getScreenDpi() {
    return App.sActivity.getResources().getDisplayMetrics().densityDpi;
  }

  public static int dpToPx(Context context, int dp) {
    return Math.round(dp * context.getResources().getDisplayMetrics().density);
  }

  public static String getExceptionText(Exception e) {
    return e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString();
  }

  public static void prepareDirectory(File dir) {
    dir.mkdirs();
  }

  public static String getCacheDirectory() {
    return App.sActivity.getCacheDir().getAbsolutePath();
  }

  /** A new empty file with a unique name and the given suffix in the cache subdirectory; null on failure. */
  public static File createUniqueFile(String directory, String suffix) {
    File dir = new File(getCacheDirectory(), directory);
    dir.mkdirs();
    try {
      return File.createTempFile(new SimpleDateFormat("yyyyMMdd_HHmmss_", Locale.ROOT).format(new Date()), suffix, dir);
    } catch (IOException e) {
      return null;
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
