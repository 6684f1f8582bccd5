/*
 * Turns incoming Android intents into pending launch data for native code, and relays developer
 * commands. handleIntent reads a view, send, send-multiple or edit intent into static fields: deep
 * link, shared URIs, shared texts, MIME type, edit flag and extras. dispatchPending later hands
 * that state to the native entry points and clears it, so handleIntent must run first for a given
 * intent. As a broadcast receiver, onReceive acts only when a "developer" asset exists. It builds
 * a command from START_TEMPLATE or START_CMD broadcasts, then passes it to native code, launches
 * the app, or leaves it stored in command.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class Starter extends BroadcastReceiver
{
    /**
     * Cleared only after startCmd has delivered it. When delivery is not possible at once, it
     * stays set.
     */
    public static String command;
    public static String pendingDeepLink;
    public static ArrayList<Uri> pendingUris;
    public static ArrayList<String> pendingTexts;
    public static String mimeType;
    public static boolean editing;

    public static Bundle extras;

    // Native methods
    public static native void startWithDeepLink(String deepLink, boolean firstLaunch, Bundle extras);
    public static native void startWithFileShare(boolean firstLaunch, Bundle extras, boolean editing);
    public static native void addFileShareUri(String uri, String mimeType);
    public static native void addFileShareString(String text);
    public static native void startCmd(String command);

    public static void handleIntent(Intent intent)
    {
        String action = intent.getAction();
        Bundle extras = intent.getExtras();

        // Intents without an action, or with neither extras nor data, are ignored, which leaves the
        // earlier pending state untouched.
        if (action == null || (extras == null && intent.getData() == null))
        {
            return;
        }

        String type = intent.getType();
        Uri data = intent.getData();

        // Each accepted intent replaces the earlier pending state, even if that state was never
        // dispatched. mimeType and editing are not reset here; only the switch cases below
        // overwrite them.
        pendingUris = null;
        pendingTexts = null;
        pendingDeepLink = null;
        Starter.extras = null;

        // EXTRA_TEXT may hold a single String, which becomes a one-item list. Any other value is
        // read as a string list.
        if (extras != null && extras.containsKey(Intent.EXTRA_TEXT))
        {
            Object extraText = extras.get(Intent.EXTRA_TEXT);
            if (extraText instanceof String)
            {
                String text = (String) extraText;
                if (text != null)
                {
                    if (pendingTexts == null)
                    {
                        pendingTexts = new ArrayList<>();
                    }
                    pendingTexts.add(text);
                }
            }
            else
            {
                pendingTexts = intent.getStringArrayListExtra(Intent.EXTRA_TEXT);
            }
        }

        switch (action)
        {
            case Intent.ACTION_VIEW: // app was launched to open url
            {
                // A VIEW intent with a "text/" type is treated as a deep link, using the data
                // URI's string. Any other type, including null, is treated as a file to open. For
                // example, "application/pdf" with a content URI adds that URI to pendingUris.
                boolean isText = type != null && type.startsWith("text/");
                if (isText)
                {
                    pendingDeepLink = (data != null) ? data.toString() : null;
                }
                else
                {
                    addPendingUri(data);
                    mimeType = type;
                    editing = false;
                }
                break;
            }
            case Intent.ACTION_SEND: // app was launched to share file
            {
                Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);

                addPendingUri(stream);
                mimeType = type;
                editing = false;

                break;
            }
            case Intent.ACTION_SEND_MULTIPLE: // app was launched to share file(s)
            {
                // Replaces the whole list with the stream list of the intent, which may be null.
                pendingUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

                mimeType = type;
                editing = false;

                break;
            }
            case Intent.ACTION_EDIT: // app was launched to edit file
            {
                addPendingUri(data);

                mimeType = type;
                editing = true;

                break;
            }
            // Other actions return before extras are stored, so Starter.extras stays null, while
            // any texts collected above remain pending.
            default:
            {
                return;
            }
        }

        Starter.extras = extras;
    }

    /**
     * Appends to pendingUris and creates the list on first use. A null URI is ignored, so a
     * missing data or EXTRA_STREAM value leaves the list as it was.
     */
    public static void addPendingUri(Uri uri)
    {
        if (uri == null)
        {
            return;
        }

        if (pendingUris == null)
        {
            pendingUris = new ArrayList<>();
        }
        pendingUris.add(uri);
    }

    public static void dispatchPending(boolean firstLaunch)
    {
        // A deep link takes precedence. When one is set, only it is sent, and any pending URIs and
        // texts remain for a later call.
        if (pendingDeepLink != null)
        {
            startWithDeepLink(pendingDeepLink, firstLaunch, extras);

            pendingDeepLink = null;
        }
        else
        {
            // With nothing pending, this returns early and extras is kept.
            if (pendingUris == null && pendingTexts == null)
            {
                return;
            }
            if (pendingUris != null)
            {
                for (Uri uri : pendingUris)
                {
                    // Every URI is sent with the same mimeType, the type of the intent that
                    // delivered them.
                    addFileShareUri(uri.toString(), mimeType);
                }
            }
            if (pendingTexts != null)
            {
                for (String text : pendingTexts)
                {
                    addFileShareString(text);
                }
            }

            // Native code is first given each URI and each text one by one, then started in share
            // mode. After that, the share state is cleared.
            startWithFileShare(firstLaunch, extras, editing);

            pendingUris = null;
            mimeType = null;
            pendingTexts = null;
        }

        extras = null;
    }

    @SuppressLint("UnsafeIntentLaunch")
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // developer mode is marked by the "developer" asset
        Closeable developerMarker = null;
        try
        {
            // The asset's existence is tested by opening it: when the asset is absent, open throws
            // and developerMarker stays null. The stream is closed right away because only its
            // existence matters.
            developerMarker = context.getAssets().open("developer");
        } catch (Exception e)
        {
        }
        if (developerMarker != null)
        {
            try
            {
                developerMarker.close();
            } catch (IOException e)
            {
            }
        }

        boolean isDeveloper = developerMarker != null;
        if (!isDeveloper) // ignore intent if not in developer mode
            return;

        String action = intent.getAction();

        command = null;
        if (action != null)
        {
            if (action.equals("com.e1c.mobile.START_TEMPLATE"))
            {
                String templatePath = intent.getStringExtra("templatepath");
                String debuggerURL = intent.getStringExtra("debugUrl");

                // read the first byte of the template file
                if (Build.VERSION.SDK_INT >= 24 && templatePath != null)
                {
                    try
                    {
                        File file = new File(templatePath);
                        if (file.exists())
                        {
                            FileInputStream fis = new FileInputStream(file);
                            fis.read();
                            fis.close();
                        }
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                command = "";
                if (templatePath != null)
                {
                    command = "/Ufile://" + templatePath;
                }
                if (debuggerURL != null)
                {
                    command = command + " /DEBUGGERURL" + debuggerURL;
                }
            }
            else if (action.equals("com.e1c.mobile.START_CMD"))
            {
                // The cmd extra is passed on unchanged. If it is missing, command stays null and
                // nothing further happens.
                command = intent.getStringExtra("cmd");
            }
        }

        if (command != null)
        {
            // 12345 is the result whenever an activity exists or the app is launched below. 12346
            // is set only on API 29 and later when there is no activity, in which case nothing is
            // started.
            int resultCode = 12345;
            App app = App.sActivity;
            if (app != null)
            {
                // If the activity exists but mainView is null, the command is neither sent nor
                // cleared, so it stays in command.
                if (app.mainView != null)
                {
                    startCmd(command);
                    command = null;
                }
            }
            else if (Build.VERSION.SDK_INT < 29)
            {
                // Below API 29, the app's own launch activity is started with SINGLE_TOP, and
                // command stays set.
                Intent startIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                startIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.startActivity(startIntent);
            }
            else
            {
                resultCode = 12346;
            }

            // Applies only to ordered broadcasts: the chosen result code is set, and
            // abortBroadcast stops the broadcast from reaching later receivers.
            if (isOrderedBroadcast())
            {
                setResultCode(resultCode);
                abortBroadcast();
            }
        }
    }
}
