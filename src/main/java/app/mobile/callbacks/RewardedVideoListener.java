package app.mobile.callbacks;

import com.e1c.mobile.AdvertisingManagerImpl;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

/**
 * The rewarded video's events for AdvertisingManagerImpl: they set its rewardedVideo* state and
 * report to native code as the interstitial's listener does. A reward earned while the video was
 * shown is reported with its close.
 */
public class RewardedVideoListener implements RewardedVideoAdListener {
    public final AdvertisingManagerImpl manager;
    public RewardItem reward;

    public RewardedVideoListener(AdvertisingManagerImpl manager) {
        this.manager = manager;
    }

    public void report(int status) {
        manager.rewardedVideoStatus = status;
        manager.NativeOnAdUnitChangedStatus(manager.nativeHandle, manager.rewardedVideoId, status);
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        // The pending show is served before the status is reported.
        manager.rewardedVideoStatus = 2;
        if (manager.rewardedVideoPending) {
            manager.rewardedVideoManager.show();
            manager.rewardedVideoPending = false;
        }
        report(manager.rewardedVideoStatus);
    }

    @Override
    public void onRewardedVideoAdOpened() {
        report(3);
    }

    @Override
    public void onRewardedVideoStarted() {
    }

    @Override
    public void onRewardedVideoCompleted() {
    }

    @Override
    public void onRewarded(RewardItem reward) {
        this.reward = reward;
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
    }

    @Override
    public void onRewardedVideoAdClosed() {
        report(0);
        // The close carries the earned reward's amount and type, else 0 and "".
        manager.NativeOnAdUnitClosed(manager.nativeHandle, manager.rewardedVideoId,
            reward != null ? reward.getAmount() : 0, reward != null ? reward.getType() : "");
        reward = null;
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        report(0);
        // Only a waiting show gets a close, so native does not wait forever after a failed load.
        if (manager.rewardedVideoPending) {
            manager.NativeOnAdUnitClosed(manager.nativeHandle, manager.rewardedVideoId, 0, "");
            manager.rewardedVideoPending = false;
        }
    }
}
