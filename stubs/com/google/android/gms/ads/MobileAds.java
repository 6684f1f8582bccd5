// Stand-in for Google Mobile Ads (play-services-ads, before version 20). No ad network is reached:
// each request is answered on the main thread with a placeholder ad, a dialog that says "Ad" and
// closes with its button. A test's own call to failNextRequest makes the next request fail.
package com.google.android.gms.ads;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {
    static int nextError = -1;

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new RewardedVideoAd(context);
    }

    /** For tests: the next ad request fails with errorCode. */
    public static void failNextRequest(int errorCode) {
        nextError = errorCode;
    }

    /** Answers a request later on the main thread: loaded with -1, else the error code. */
    public static void answer(final Callback callback) {
        final int error = nextError;
        nextError = -1;
        new Handler(Looper.getMainLooper()).post(() -> callback.answered(error));
    }

    /** Shows the placeholder ad; onClosed runs when it is closed. */
    public static void showPlaceholder(Context context, final Runnable onClosed) {
        new AlertDialog.Builder(context).setTitle("Ad").setMessage("A placeholder ad")
                .setPositiveButton("Close", null).setOnDismissListener(dialog -> onClosed.run()).show();
    }

    public interface Callback {
        void answered(int error);
    }
}
