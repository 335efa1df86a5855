/*
 * Converts between pixels and dp using the system display density, and counts the device as a
 * tablet when its shorter side exceeds 600 dp.
 */
package com.velrotor.hybrid

import android.content.res.Resources
import android.util.DisplayMetrics

import kotlin.math.roundToInt

class ScreenUtility {
    companion object {
        /**
         * Truncates: 1080 px at density 2.625 is 411.4, returned as 411. dpToPx rounds instead, so
         * a round trip can drift by a pixel.
         */
        fun pxToDp(px: Int): Int {
            return (px / Resources.getSystem().displayMetrics.density).toInt()
        }
        fun dpToPx(dp: Int): Int {
            return (dp * Resources.getSystem().displayMetrics.density).roundToInt()
        }
        fun getDisplayMetrics(): DisplayMetrics = Resources.getSystem().displayMetrics
        /**
         * Uses the smaller side, so a landscape phone (2340 px / 2.625 ≈ 891 dp wide) does not count.
         */
        fun isTablet(): Boolean = (pxToDp(minOf(getDisplayMetrics().widthPixels, getDisplayMetrics().heightPixels)) > 600)
        fun screenWidth(): Int  = pxToDp(getDisplayMetrics().widthPixels)
        fun screenHeight(): Int = pxToDp(getDisplayMetrics().heightPixels)
    }
}
