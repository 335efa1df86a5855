/*
 * Wraps a Google Mobile Ads NativeCustomFormatAd in a FrameLayout so callers can report
 * impressions and clicks through the view. Until setNativeAd passes a non-null ad,
 * recordImpression and performClick do nothing.
 */
package com.velrotor.hybrid.ads

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

import com.google.android.gms.ads.nativead.NativeCustomFormatAd

class NativeCustomAdView : FrameLayout {
    private var mNativeAd: NativeCustomFormatAd? = null
    var assetName: String? = null

    constructor(context: Context?) : super(context!!)

    constructor(context: Context?, attrs: AttributeSet?) : super(context!!, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context!!,
        attrs,
        defStyleAttr
    )

    fun recordImpression() {
        if (mNativeAd != null) {
            mNativeAd!!.recordImpression()
        }
    }

    fun performClick(name: String?) {
        if (mNativeAd != null) {
            // A null name throws here, but only once an ad has been set.
            mNativeAd!!.performClick(name!!)
        }
    }

    fun setNativeAd(nativeAd: NativeCustomFormatAd?) {
        mNativeAd = nativeAd
    }
}
