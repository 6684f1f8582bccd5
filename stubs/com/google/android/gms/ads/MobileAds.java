// Stand-in for Google Mobile Ads (play-services-ads, before version 20). No ad network is reached:
// each request is answered on the main thread with a placeholder ad, a dialog that says "Ad" and
// closes with its button. A test's own call to failNextRequest makes the next request fail, and
// one to rewardNextAd makes the next rewarded video grant a reward when it is watched to its close.
package com.google.android.gms.ads;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {
    static int nextError = -1;
    static RewardItem nextReward;

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new RewardedVideoAd(context);
    }

    /** For tests: the next ad request fails with errorCode. */
    public static void failNextRequest(int errorCode) {
        nextError = errorCode;
    }

    /** For tests: the next rewarded video shown grants this reward when it is closed. */
    public static void rewardNextAd(final String type, final int amount) {
        nextReward = new RewardItem() {
            @Override
            public String getType() {
                return type;
            }

            @Override
            public int getAmount() {
                return amount;
            }
        };
    }

    /** The reward that the next rewarded video grants, or null. */
    public static RewardItem takeReward() {
        RewardItem reward = nextReward;
        nextReward = null;
        return reward;
    }

    /** Answers a request later on the main thread: loaded with -1, else the error code. */
    public static void answer(final Callback callback) {
        final int error = nextError;
        nextError = -1;
        later(() -> callback.answered(error));
    }

    /** Runs an event later on the main thread, as the library reports its events. */
    public static void later(Runnable event) {
        new Handler(Looper.getMainLooper()).post(event);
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
