package com.e1c.mobile;

import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;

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
  }
}
