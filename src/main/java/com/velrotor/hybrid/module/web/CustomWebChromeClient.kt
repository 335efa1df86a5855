/*
 * Routes chrome events for one WebView inside a FragmentActivity. Page alerts and prompts are left
 * to WebView's default handling. A fullscreen custom view is swapped into the activity's decor
 * view while the WebView is hidden. New-window requests are opened through an ACTION_VIEW intent
 * instead of a second WebView. The fullscreen field carries the shown view from onShowCustomView
 * to onHideCustomView, so a show must come before any hide.
 */
package com.velrotor.hybrid.module.web

import android.content.Intent
import android.net.Uri
import android.os.Message
import android.view.View
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity

class CustomWebChromeClient(private val activity: FragmentActivity, private val webWievArticleLiveNews: WebView) : WebChromeClient() {

    /**
     * Custom view last added to the decor view; null until the first onShowCustomView, and only
     * hidden, not removed, by onHideCustomView.
     */
    var fullscreen: View? = null

    /**
     * Returning false lets WebView show its own default dialog; onJsPrompt does the same for
     * prompts.
     */
    override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
        return false
    }

    override fun onJsPrompt(view: WebView?, url: String?, message: String?, defaultValue: String?, result: JsPromptResult?): Boolean {
        return false
    }

    override fun onHideCustomView() {
        // The hidden view stays in the decor view until the next onShowCustomView removes it.
        fullscreen!!.visibility = View.GONE
        webWievArticleLiveNews.visibility = View.VISIBLE
    }

    override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
        webWievArticleLiveNews.visibility = View.GONE
        // Dropping the previous view first leaves at most one custom view in the decor view across
        // repeated show calls.
        if (fullscreen != null) {
            (activity.window?.decorView as FrameLayout).removeView(fullscreen)
        }
        fullscreen = view
        (activity.window?.decorView as FrameLayout).addView(fullscreen)
        fullscreen!!.visibility = View.VISIBLE
    }

    override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
        if (view == null) {
            return false
        }
        // requestFocusNodeHref fills this message's data bundle with the focused link under the
        // "url" key, which is read next.
        val href = view.handler.obtainMessage()
        view.requestFocusNodeHref(href)
        val url = href.data.getString("url")
        view.stopLoading()
        val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        activity.startActivity(i)
        // Returning true without sending resultMsg means no new WebView window is created.
        return true
    }

}
