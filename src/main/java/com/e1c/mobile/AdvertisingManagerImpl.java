package com.e1c.mobile;

import android.os.RemoteException;

import androidx.annotation.Keep;

import app.mobile.callbacks.RewardedVideoListener;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.internal.ads.zzahk;
import com.google.android.gms.internal.ads.zzjj;

import e.c.b.b.e.m.r.b_2;
import e.c.b.b.h.a.b00;
import e.c.b.b.h.a.c5;
import e.c.b.b.h.a.d10;
import e.c.b.b.h.a.e20;
import e.c.b.b.h.a.j20;
import e.c.b.b.h.a.k20;
import e.c.b.b.h.a.l5;
import e.c.b.b.h.a.n5;
import e.c.b.b.h.a.p5;

/**
 * Java side of the native ad manager, addressed through nativeHandle. It tracks one interstitial
 * and one rewarded video. Status values: 0 is idle, closed or failed; 1 means a load is in flight;
 * the interstitial also uses 2 (set in e()) and 3 (set in f()).
 */
public class AdvertisingManagerImpl {

    public long nativeHandle;

    public String fullscreenBannerId;
    public boolean fullscreenBannerPending;
    public int fullscreenBannerStatus = 0;
    /**
     * Starts true so the first request or show builds the InterstitialAd before it is used.
     */
    public boolean fullscreenBannerNeedsLoad = true;

    public InterstitialAd interstitialAd;

    public p5 rewardedVideoManager;

    public l5 bannerListener;

    public String rewardedVideoId;
    public boolean rewardedVideoPending;
    public int rewardedVideoStatus = 0;

    @Keep
    public AdvertisingManagerImpl(long nativeHandle) {
        this.nativeHandle = nativeHandle;

        fullscreenBannerId = "";
        fullscreenBannerPending = false;

        // The listener is stored in d even when a is null. It is only handed to the remote manager
        // when a exists. All access goes through the lock on c.
        rewardedVideoManager = k20.b().a(App.sActivity);
        RewardedVideoListener listener = new RewardedVideoListener(this);
        // Register the rewarded video listener with the remote ad manager
        synchronized (rewardedVideoManager.c) {
            n5 listenerWrapper = rewardedVideoManager.d;
            listenerWrapper.b = listener;
            c5 adManager = rewardedVideoManager.a;
            if (adManager != null) {
                try {
                    adManager.V(listenerWrapper);
                } catch (RemoteException e) {
                    b_2.x1("#007 Could not call remote method.", e);
                }
            }
        }

        bannerListener = null;

        rewardedVideoId = "";
        rewardedVideoPending = false;
    }

    @Keep
    public void requestNewFullscreenBanner() {

        // The interstitial is rebuilt only when no load is in flight, so a running load is not
        // dropped. The flag is then cleared, so later requests reuse the same object.
        if (fullscreenBannerNeedsLoad && fullscreenBannerStatus != 1) {
            loadFullscreenBanner();
            fullscreenBannerNeedsLoad = false;
        }

        // Status 1 means a load is already running, so no second load is started.
        if (fullscreenBannerStatus != 1) {
            AdRequest adRequest;
            if (Utils.isTestMode(App.sActivity)) {
                AdRequest.Builder builder = new AdRequest.Builder();
                builder.a.d.add("B3EEABB8EE11C2BE770B684D95219ECB");
                builder.a(Utils.hash(Utils.getDeviceId(App.sActivity)).toUpperCase());
                adRequest = builder.b();
            }
            else {
                adRequest = new AdRequest.Builder().b();
            }

            interstitialAd.loadAd(adRequest);
            // The status is set before native is notified, so native sees status 1 as current.
            fullscreenBannerStatus = 1;
            NativeOnAdUnitChangedStatus(nativeHandle, fullscreenBannerId, 1);
        }
    }

    @Keep
    public void requestNewRewardedVideo() {

        if (rewardedVideoStatus != 1) {

            String rewardedId;
            if (Utils.isTestMode(App.sActivity)) {
                // Test mode loads a fixed ad unit, but native is still notified with
                // rewardedVideoId.
                rewardedId = "ca-app-pub-3940256099942544/5224354917";
            }
            else {
                rewardedId = rewardedVideoId;
            }

            AdRequest adRequest = new AdRequest.Builder().b();
            e20 requestParcel = adRequest.a;
            // Load the rewarded video through the remote ad manager
            synchronized (rewardedVideoManager.c) {
                c5 adManager = rewardedVideoManager.a;
                if (adManager != null) {
                    try {
                        zzjj adRequestParcel = b00.a(rewardedVideoManager.b, requestParcel);
                        adManager.A3(new zzahk(adRequestParcel, rewardedId));
                    } catch (RemoteException e) {
                        b_2.x1("#007 Could not call remote method.", e);
                    }
                }
            }
            // Set to 1 even when a was null or the remote call threw.
            rewardedVideoStatus = 1;
            NativeOnAdUnitChangedStatus(nativeHandle, rewardedVideoId, 1);
        }
    }

    @Keep
    public void showFullscreenBanner() {

        // Makes sure interstitialAd exists before it is queried below.
        if (fullscreenBannerNeedsLoad && fullscreenBannerStatus != 1) {
            loadFullscreenBanner();
            fullscreenBannerNeedsLoad = false;
        }

        // Check whether the interstitial has finished loading
        j20 adLoader = interstitialAd.a;
        boolean loaded;
        try {
            d10 adManager = adLoader.e_4;
            if (adManager != null) {
                loaded = adManager.E3();
            }
            else {
                loaded = false;
            }
        } catch (RemoteException e) {
            // A RemoteException counts as not loaded and falls through to a new request.
            b_2.x1("#008 Must be called on the main UI thread.", e);
            loaded = false;
        }

        if (loaded) {
            interstitialAd.e();
            fullscreenBannerPending = false;
        }
        else {
            // If a load is in flight, whether started here or earlier, the show is marked pending.
            // The e() callback then shows the ad as soon as it loads.
            requestNewFullscreenBanner();
            if (fullscreenBannerStatus == 1) {
                fullscreenBannerPending = true;
            }
        }
    }

    @Keep
    public void showRewardedVideo() {

        // Check whether the rewarded video has finished loading
        boolean loaded = false;
        synchronized (rewardedVideoManager.c) {
            c5 adManager = rewardedVideoManager.a;
            if (adManager != null) {
                try {
                    loaded = adManager.M0();
                } catch (RemoteException e) {
                    b_2.x1("#007 Could not call remote method.", e);
                }
            }
        }

        if (loaded) {
            rewardedVideoManager.a();
            rewardedVideoPending = false;
        }
        else {
            // Not ready: start a load and remember that a show was asked for.
            requestNewRewardedVideo();
            if (rewardedVideoStatus == 1) {
                rewardedVideoPending = true;
            }
        }
    }

    @Keep
    public void setFullscreenBannerId(String fullscreenBannerId) {
        this.fullscreenBannerId = fullscreenBannerId;
        // The ad unit id is fixed when the InterstitialAd is created, so a new id forces a rebuild
        // on the next request or show.
        fullscreenBannerNeedsLoad = true;
    }

    @Keep
    public void setRewardedVideoId(String rewardedVideoId) {
        // Read on every request, so no rebuild is needed.
        this.rewardedVideoId = rewardedVideoId;
    }

    /**
     * Replaces the InterstitialAd without loading an ad. Callbacks always report
     * fullscreenBannerId, even when the test-mode id is loaded.
     */
    public final void loadFullscreenBanner() {

        String bannerId;
        if (Utils.isTestMode(App.sActivity)) {
            bannerId = "ca-app-pub-3940256099942544/1033173712";
        }
        else {
            bannerId = fullscreenBannerId;
        }

        interstitialAd = null;

        interstitialAd = new InterstitialAd(App.sActivity);
        interstitialAd.setAdUnitId(bannerId);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void a() {
                // Ad closed: reset to idle and report the close with status 0 and an empty url.
                fullscreenBannerStatus = 0;
                NativeOnAdUnitChangedStatus(nativeHandle, fullscreenBannerId, 0);
                NativeOnAdUnitClosed(nativeHandle, fullscreenBannerId, 0, "");
            }
            @Override
            public void onAdFailedToLoad(int errorCode) {
                fullscreenBannerStatus = 0;
                NativeOnAdUnitChangedStatus(nativeHandle, fullscreenBannerId, 0);
                // Only a waiting show gets a close. Without it, native would wait forever after a
                // failed load.
                if (fullscreenBannerPending) {
                    NativeOnAdUnitClosed(nativeHandle, fullscreenBannerId, 0, "");
                    fullscreenBannerPending = false;
                }
            }
            @Override
            public void e() {
                // The pending show is served before the status is reported.
                fullscreenBannerStatus = 2;
                if (fullscreenBannerPending) {
                    interstitialAd.e();
                    fullscreenBannerPending = false;
                }
                NativeOnAdUnitChangedStatus(nativeHandle, fullscreenBannerId, fullscreenBannerStatus);
            }
            @Override
            public void f() {
                fullscreenBannerStatus = 3;
                NativeOnAdUnitChangedStatus(nativeHandle, fullscreenBannerId, 3);
            }
        });
    }

    public native void NativeOnAdUnitChangedStatus(long handle, String id, int status);
    public native void NativeOnAdUnitClosed(long handle, String id, int status, String url);

}
