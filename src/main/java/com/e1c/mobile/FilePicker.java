/*
 * Launches a system picker for files (request code 7000) or a directory tree (request code 8000)
 * and reports the outcome to native code through the callback handle stored in pendingCallback.
 * When no activity can handle the intent, or the type is unknown, show reports 1 at once.
 * reportResult calls NativeOnResult at most once per stored handle and then clears it.
 */
package com.e1c.mobile;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.Keep;

// 7000 - open files picker
// 8000 - open folder picker
public class FilePicker
{
    @Keep
    public static void show(long callback, String mimeTypes, boolean multiple, int type)
    {
        Activity activity = App.sActivity;

        pendingCallback = callback;

        pickerState = 1;

        if (type == 0)
        {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.addCategory(Intent.CATEGORY_OPENABLE);

            if (!mimeTypes.isEmpty())
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.split(";"));

            if (intent.resolveActivity(activity.getPackageManager()) != null)
                activity.startActivityForResult(intent, 7000); // Returns uri
            else
                reportResult(1);
        }
        else if (type == 1 || type == 2)
        {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);

            if (intent.resolveActivity(activity.getPackageManager()) != null)
                activity.startActivityForResult(intent, 8000); // returns tree uri
            else
                reportResult(1);

        }
        else
        {
            reportResult(1);
        }
    }

    public static void reportResult(int pickerState)
    {
        // A zero handle means nothing is pending, so repeated reports after the first are ignored.
        if (pendingCallback != 0)
        {
            FilePicker.NativeOnResult(pendingCallback, pickerState);
            pendingCallback = 0;
        }
    }

    public static long pendingCallback;

    public static int pickerState = 1;

    public static native void NativeOnResult(long id, int cancel);
    public static native void NativeAddPickedFile(long id, String url);
    public static native void NativeSetPickedDirectory(long id, String url);
}
