/*
 * Turns forced dark rendering of the article WebView on or off, switching to the main dispatcher
 * because WebView settings belong to the UI thread.
 */
package com.velrotor.hybrid.articlecontentview

import android.os.Build
import android.util.Log
import android.webkit.WebSettings

import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ArticleContentActivity.setDarkmodeCoroutine(darkmodeActivated: Boolean) {
    withContext(Dispatchers.Main) {
        try {
            // On API 29 and above forceDark is set directly. Older devices use the androidx compat
            // call, and if the installed WebView lacks the feature nothing changes.
            if (Build.VERSION.SDK_INT >= 29) {
                if (darkmodeActivated) {
                    articleContentWebview.settings.forceDark = WebSettings.FORCE_DARK_ON
                } else {
                    articleContentWebview.settings.forceDark = WebSettings.FORCE_DARK_OFF
                }
            } else {
                // Will return true if the WebView under this Application's package supports this feature
                if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
                    if (darkmodeActivated) {
                        WebSettingsCompat.setForceDark(articleContentWebview.settings, WebSettingsCompat.FORCE_DARK_ON)
                    } else {
                        WebSettingsCompat.setForceDark(articleContentWebview.settings, WebSettingsCompat.FORCE_DARK_OFF)
                    }
                }
            }
        } catch (e: Exception) {
            Log.d("Article view", "Article view - setDarkmode - Exception: ${e.message}")
        }
    }
}
