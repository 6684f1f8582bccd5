// Stand-in for Google Mobile Ads (play-services-ads, before version 20): a full-screen ad, served
// by MobileAds' placeholder.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    final Context context;
    String adUnitId;
    AdListener listener = new AdListener() {};
    boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        MobileAds.answer(error -> {
            loaded = error < 0;
            if (loaded)
                listener.onAdLoaded();
            else
                listener.onAdFailedToLoad(error);
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded)
            return;
        loaded = false;
        MobileAds.showPlaceholder(context, listener::onAdClosed);
        MobileAds.later(listener::onAdOpened);
    }
}
