// Stand-in for Google Mobile Ads native formats, not the real library: the ad classes and the views they are shown in (no ad ever fills).
package com.google.android.gms.ads.formats

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.google.android.gms.ads.VideoController

abstract class NativeAd {
    class Image(val drawable: Drawable)
}

class NativeAppInstallAd(
    val headline: CharSequence, val callToAction: CharSequence, val icon: Image, val videoController: VideoController
) : NativeAd()

class NativeContentAd(
    val headline: CharSequence, val callToAction: CharSequence, val logo: Image, val images: List<Image>
) : NativeAd()

class MediaView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs)

class NativeAppInstallAdView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs) {
    var headlineView: View? = null
    var callToActionView: View? = null
    var iconView: View? = null
    var mediaView: MediaView? = null
    var nativeAd: NativeAd? = null

    @JvmName("setAd")
    fun setNativeAd(ad: NativeAd) { nativeAd = ad }
}
