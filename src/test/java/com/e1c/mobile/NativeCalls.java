package com.e1c.mobile;

import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Plays the native core in tests: shadows of the project's native methods record each call as
 * "name(arg, ...)" in one list.
 */
public class NativeCalls {
  public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

  public static void record(String name, Object... args) {
    StringBuilder call = new StringBuilder(name).append('(');
    for (int i = 0; i < args.length; i++)
      call.append(i > 0 ? ", " : "").append(args[i]);
    calls.add(call.append(')').toString());
  }

  @Implements(Starter.class)
  public static class ShadowStarter extends ShadowBroadcastReceiver {
    @Implementation
    public static void startWithDeepLink(String deepLink, boolean firstLaunch, Bundle extras) {
      record("startWithDeepLink", deepLink, firstLaunch);
    }

    @Implementation
    public static void startWithFileShare(boolean firstLaunch, Bundle extras, boolean editing) {
      record("startWithFileShare", firstLaunch, editing);
    }

    @Implementation
    public static void addFileShareUri(String uri, String mimeType) {
      record("addFileShareUri", uri, mimeType);
    }

    @Implementation
    public static void addFileShareString(String text) {
      record("addFileShareString", text);
    }

    @Implementation
    public static void startCmd(String command) {
      record("startCmd", command);
    }
  }

  @Implements(UIThread.class)
  public static class ShadowUIThread {
    @Implementation
    public static void workItemCallback(long task) {
      record("workItemCallback", task);
    }

    @Implementation
    public static void timerCallback(long task) {
      record("timerCallback", task);
    }

    @Implementation
    public static void PerformOnSystemThread(long task) {
      record("PerformOnSystemThread", task);
    }
  }

  @Implements(UIText.class)
  public static class ShadowUIText extends ShadowViewGroup {
    @Implementation
    public static void NativeOnDraw(long handle, GraphicsImpl g, int width, int height) {
      record("NativeOnDraw", handle, g.canvas != null, width, height);
    }
  }

  @Implements(UIWeb.class)
  public static class ShadowUIWeb extends ShadowWebView {
    @Implementation
    public static void NativeOnLoadStarting(long handle, String url) {
      record("NativeOnLoadStarting", handle, url);
    }

    @Implementation
    public static void NativeOnLoadComplete(long handle, String url) {
      record("NativeOnLoadComplete", handle, url);
    }

    @Implementation
    public static void NativeOnJSResult(long handle, String result) {
      record("NativeOnJSResult", handle, result);
    }
  }

  @Implements(FilePicker.class)
  public static class ShadowFilePicker {
    @Implementation
    public static void NativeOnResult(long id, int cancel) {
      record("NativeOnResult", id, cancel);
    }

    @Implementation
    public static void NativeAddPickedFile(long id, String url) {
      record("NativeAddPickedFile", id, url);
    }

    @Implementation
    public static void NativeSetPickedDirectory(long id, String url) {
      record("NativeSetPickedDirectory", id, url);
    }
  }

  @Implements(MobilePrintDocumentAdapter.class)
  public static class ShadowPrintAdapter {
    public static int pages;

    @Implementation
    public static void nativeOnDrawPage(GraphicsImpl g, int page, long nativeCallback) {
      g.canvas.drawText("Page " + page, 72, 72, new android.graphics.Paint());
      record("nativeOnDrawPage", page, nativeCallback);
    }

    @Implementation
    public static int nativeOnPaginatePage(int w, int h, int leftMargin, int topMargin, int res, long nativeCallback) {
      record("nativeOnPaginatePage", w, h, res, nativeCallback);
      return pages;
    }

    @Implementation
    public static void nativeOnComplete(long nativeCallback) {
      record("nativeOnComplete", nativeCallback);
    }
  }
}
