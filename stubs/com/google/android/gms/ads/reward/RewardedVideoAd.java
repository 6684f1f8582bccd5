// Stand-in for Google Mobile Ads (play-services-ads, before version 20): the rewarded video, served
// by MobileAds' placeholder.
package com.google.android.gms.ads.reward;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;

public final class RewardedVideoAd {
    final Context context;
    RewardedVideoAdListener listener;
    boolean loaded;

    public RewardedVideoAd(Context context) {
        this.context = context;
    }

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        MobileAds.answer(error -> {
            loaded = error < 0;
            if (listener == null)
                return;
            if (loaded)
                listener.onRewardedVideoAdLoaded();
            else
                listener.onRewardedVideoAdFailedToLoad(error);
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded)
            return;
        loaded = false;
        final RewardItem reward = MobileAds.takeReward();
        MobileAds.showPlaceholder(context, () -> {
            if (listener == null)
                return;
            if (reward != null)
                listener.onRewarded(reward);
            listener.onRewardedVideoAdClosed();
        });
        if (listener != null)
            MobileAds.later(listener::onRewardedVideoAdOpened);
    }
}
