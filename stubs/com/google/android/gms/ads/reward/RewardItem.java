// Stand-in for Google Mobile Ads (play-services-ads, before version 20): the reward that a watched
// rewarded video grants.
package com.google.android.gms.ads.reward;

public interface RewardItem {
    String getType();
    int getAmount();
}
