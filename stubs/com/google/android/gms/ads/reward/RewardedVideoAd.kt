// Stand-in for Google Mobile Ads rewarded video, not the real library: a video always loads and, shown, plays through to its reward.
package com.google.android.gms.ads.reward

import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.post

class RewardItem

interface RewardedVideoAdListener {
    fun onRewardedVideoAdLoaded()
    fun onRewardedVideoAdOpened()
    fun onRewardedVideoStarted()
    fun onRewardedVideoAdClosed()
    fun onRewarded(reward: RewardItem?)
    fun onRewardedVideoAdLeftApplication()
    fun onRewardedVideoAdFailedToLoad(errorCode: Int)
}

// Answers are posted to the main thread and read the listener when they run.
class RewardedVideoAd {
    var rewardedVideoAdListener: RewardedVideoAdListener? = null

    @get:JvmName("loaded")
    var isLoaded = false
        private set

    fun isLoaded() = isLoaded

    // Releases the listener, and the screen it holds.
    fun destroy(context: Context) { rewardedVideoAdListener = null }

    fun loadAd(adUnitId: String, request: AdRequest) = post {
        isLoaded = true
        rewardedVideoAdListener?.onRewardedVideoAdLoaded()
    }

    fun show() = post {
        isLoaded = false
        rewardedVideoAdListener?.run {
            onRewardedVideoAdOpened()
            onRewardedVideoStarted()
            onRewarded(RewardItem())
            onRewardedVideoAdClosed()
        }
    }
}
