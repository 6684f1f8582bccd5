/*
 * Drives one interstitial and one rewarded video for native code. Native calls set the unit ids
 * and ask for a load or a show, and the ad callbacks report each status change back through
 * nativeHandle. The interstitial is rebuilt by loadFullscreenBanner whenever its unit id changes,
 * just before the next request or show. A show asked for before the interstitial has loaded sets a
 * pending flag, and the onAdLoaded callback then shows it. Every SDK call uses App.sActivity, so
 * that activity must exist before native code creates this manager.
 */
package com.e1c.mobile;

import androidx.annotation.Keep;

import app.mobile.callbacks.RewardedVideoListener;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;

/**
 * Java side of the native ad manager, addressed through nativeHandle. It tracks one interstitial
 * and one rewarded video. Status values: 0 is idle, closed or failed; 1 means a load is in flight;
 * 2 is loaded (onAdLoaded) and 3 is shown (onAdOpened).
 */
public class AdvertisingManagerImpl {

    public long nativeHandle;

    public String fullscreenBannerId;
    public boolean fullscreenBannerPending;
    public int fullscreenBannerStatus = 0;
    /**
     * True until an InterstitialAd has been built for the current fullscreenBannerId.
     * setFullscreenBannerId sets it again, so the next request or show rebuilds the ad with the
     * new id.
     */
    public boolean fullscreenBannerNeedsLoad = true;

    public InterstitialAd interstitialAd;

    public RewardedVideoAd rewardedVideoManager;

    public AdListener bannerListener;

    public String rewardedVideoId;
    public boolean rewardedVideoPending;
    public int rewardedVideoStatus = 0;

    @Keep
    public AdvertisingManagerImpl(long nativeHandle) {
        this.nativeHandle = nativeHandle;

        fullscreenBannerId = "";
        fullscreenBannerPending = false;

        // One rewarded video object comes from the SDK for the activity, and its listener is
        // handed this manager.
        rewardedVideoManager = MobileAds.getRewardedVideoAdInstance(App.sActivity);
        rewardedVideoManager.setRewardedVideoAdListener(new RewardedVideoListener(this));

        bannerListener = null;

        rewardedVideoId = "";
        rewardedVideoPending = false;
    }

    @Keep
    public void requestNewFullscreenBanner() {

        // Rebuilding is skipped while a load is in flight (status 1). needsLoad then stays true,
        // so a later call rebuilds the ad once the load has ended.
        if (fullscreenBannerNeedsLoad && fullscreenBannerStatus != 1) {
            loadFullscreenBanner();
            fullscreenBannerNeedsLoad = false;
        }

        // Status 1 means a load is already running, so a second request does nothing. From status
        // 0, 2 or 3 a fresh load starts, even over an ad that has already loaded.
        if (fullscreenBannerStatus != 1) {
            AdRequest adRequest;
            // In test mode the emulator and this device are marked as test devices; the device is
            // named by the upper-cased hash of its id.
            if (Utils.isTestMode(App.sActivity)) {
                AdRequest.Builder builder = new AdRequest.Builder();
                builder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
                builder.addTestDevice(Utils.hash(Utils.getDeviceId(App.sActivity)).toUpperCase());
                adRequest = builder.build();
            }
            else {
                adRequest = new AdRequest.Builder().build();
            }

            interstitialAd.loadAd(adRequest);
            // Status is set to 1 and reported as soon as loadAd returns. The listener later moves
            // it to 2, or back to 0 on failure.
            fullscreenBannerStatus = 1;
            NativeOnAdUnitChangedStatus(nativeHandle, fullscreenBannerId, 1);
        }
    }

    @Keep
    public void requestNewRewardedVideo() {

        if (rewardedVideoStatus != 1) {

            String rewardedId;
            // In test mode a fixed unit id replaces the configured one. The status is still
            // reported under rewardedVideoId, so native code sees its own id.
            if (Utils.isTestMode(App.sActivity)) {
                rewardedId = "ca-app-pub-3940256099942544/5224354917";
            }
            else {
                rewardedId = rewardedVideoId;
            }

            AdRequest adRequest = new AdRequest.Builder().build();
            rewardedVideoManager.loadAd(rewardedId, adRequest);
            rewardedVideoStatus = 1;
            NativeOnAdUnitChangedStatus(nativeHandle, rewardedVideoId, 1);
        }
    }

    @Keep
    public void showFullscreenBanner() {

        if (fullscreenBannerNeedsLoad && fullscreenBannerStatus != 1) {
            loadFullscreenBanner();
            fullscreenBannerNeedsLoad = false;
        }

        // Clearing pending here stops onAdLoaded from showing the same ad a second time.
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
            fullscreenBannerPending = false;
        }
        else {
            // If a load is in flight, whether started here or earlier, the show is marked pending.
            // The onAdLoaded callback then shows the ad as soon as it loads.
            requestNewFullscreenBanner();
            if (fullscreenBannerStatus == 1) {
                fullscreenBannerPending = true;
            }
        }
    }

    @Keep
    public void showRewardedVideo() {

        if (rewardedVideoManager.isLoaded()) {
            rewardedVideoManager.show();
            rewardedVideoPending = false;
        }
        else {
            requestNewRewardedVideo();
            if (rewardedVideoStatus == 1) {
                rewardedVideoPending = true;
            }
        }
    }

    @Keep
    public void setFullscreenBannerId(String fullscreenBannerId) {
        this.fullscreenBannerId = fullscreenBannerId;
        // Only marks the interstitial for rebuilding. The new id takes effect at the next
        // requestNewFullscreenBanner or showFullscreenBanner.
        fullscreenBannerNeedsLoad = true;
    }

    @Keep
    public void setRewardedVideoId(String rewardedVideoId) {
        // The id is read at each rewarded load, so nothing has to be rebuilt; the new id applies
        // from the next load.
        this.rewardedVideoId = rewardedVideoId;
    }

    /**
     * Builds a new InterstitialAd for the current id, or for a fixed test id in test mode, and
     * attaches the listener that keeps fullscreenBannerStatus and native code in step. It loads
     * nothing itself; the caller must load the ad afterwards.
     */
    public final void loadFullscreenBanner() {

        String bannerId;
        if (Utils.isTestMode(App.sActivity)) {
            bannerId = "ca-app-pub-3940256099942544/1033173712";
        }
        else {
            bannerId = fullscreenBannerId;
        }

        interstitialAd = new InterstitialAd(App.sActivity);
        interstitialAd.setAdUnitId(bannerId);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                fullscreenBannerStatus = 0;
                NativeOnAdUnitChangedStatus(nativeHandle, fullscreenBannerId, 0);
                NativeOnAdUnitClosed(nativeHandle, fullscreenBannerId, 0, "");
            }
            @Override
            public void onAdFailedToLoad(int errorCode) {
                fullscreenBannerStatus = 0;
                NativeOnAdUnitChangedStatus(nativeHandle, fullscreenBannerId, 0);
                // A pending show ends with a close report so native code is told the show will not
                // happen. A failed load that nobody was waiting to show reports only the status.
                if (fullscreenBannerPending) {
                    NativeOnAdUnitClosed(nativeHandle, fullscreenBannerId, 0, "");
                    fullscreenBannerPending = false;
                }
            }
            @Override
            public void onAdLoaded() {
                fullscreenBannerStatus = 2;
                // The ad is shown at once if showFullscreenBanner asked for it during the load.
                // Status 2 is still reported, and onAdOpened then reports 3.
                if (fullscreenBannerPending) {
                    interstitialAd.show();
                    fullscreenBannerPending = false;
                }
                NativeOnAdUnitChangedStatus(nativeHandle, fullscreenBannerId, fullscreenBannerStatus);
            }
            @Override
            public void onAdOpened() {
                fullscreenBannerStatus = 3;
                NativeOnAdUnitChangedStatus(nativeHandle, fullscreenBannerId, 3);
            }
        });
    }

    public native void NativeOnAdUnitChangedStatus(long handle, String id, int status);
    public native void NativeOnAdUnitClosed(long handle, String id, int status, String url);

}
