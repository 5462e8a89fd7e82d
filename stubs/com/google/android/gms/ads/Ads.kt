// Stand-in for Google Mobile Ads, not the real library: interstitials and native ads never fill; every answer is posted to the main thread.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.formats.NativeAppInstallAd
import com.google.android.gms.ads.formats.NativeContentAd
import com.google.android.gms.ads.reward.RewardedVideoAd

internal fun post(r: Runnable) = Handler(Looper.getMainLooper()).post(r)

private const val NO_FILL = 3

open class AdListener {
    open fun onAdFailedToLoad(errorCode: Int) {}
    open fun onAdLoaded() {}
    open fun onAdOpened() {}
    open fun onAdClosed() {}
    open fun onAdLeftApplication() {}
}

class AdRequest {
    class Builder { fun build() = AdRequest() }
}

class InterstitialAd(context: Context) {
    var adUnitId = ""
    var adListener = AdListener()
    /**
     * isLoaded stays false in this stub, while the real InterstitialAd reports true once an ad has
     * loaded.
     */
    val isLoaded = false

    // The listener is read when the answer runs: callers may set it after loadAd.
    fun loadAd(request: AdRequest) = post { adListener.onAdFailedToLoad(NO_FILL) }
    fun show() {}
}

class AdLoader private constructor(private val listener: AdListener) {
    fun loadAd(request: AdRequest) = post { listener.onAdFailedToLoad(NO_FILL) }

    class Builder(context: Context, adUnitId: String) {
        private var listener = AdListener()
        fun forAppInstallAd(onLoaded: (NativeAppInstallAd) -> Unit) = this
        fun forContentAd(onLoaded: (NativeContentAd) -> Unit) = this
        fun withAdListener(listener: AdListener) = apply { this.listener = listener }
        fun build() = AdLoader(listener)
    }
}

object MobileAds {
    @JvmStatic fun getRewardedVideoAdInstance(context: Context) = RewardedVideoAd()
}

class VideoController {
    var videoLifecycleCallbacks = VideoLifecycleCallbacks()

    @JvmName("setCallbacks")
    fun setVideoLifecycleCallbacks(callbacks: VideoLifecycleCallbacks) { videoLifecycleCallbacks = callbacks }
    /**
     * Always false in this stub; the real controller reports whether the ad holds video.
     */
    fun hasVideoContent() = false

    open class VideoLifecycleCallbacks { open fun onVideoEnd() {} }
}
