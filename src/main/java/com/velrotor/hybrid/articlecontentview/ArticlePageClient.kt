/*
 * Logs page load events for the article WebView and, once a page has loaded, passes the activity's
 * content to the page and sets it up.
 */
package com.velrotor.hybrid.articlecontentview

import android.graphics.Bitmap
import android.webkit.WebView
import android.webkit.WebViewClient

import com.velrotor.core.Core

class ArticlePageClient(private val activity: ArticleContentActivity) : WebViewClient() {
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        Core.log("ArticleContent: Article view: onPageStarted $view / $url")
    }

    override fun onPageFinished(view: WebView, url: String) {
        Core.log("ArticleContent: Article view: onPageFinished $view / $url")
        // The content JSON is placed into a JavaScript literal and stringified on the page, so
        // getContentJson must return valid JavaScript.
        val message = "{ type: \"content\", content: JSON.stringify(${activity.getContentJson()})}"

        activity.setupArticleViewOptions()
        activity.sendDataToWebView(message)
        activity.setupDarkmode()
        activity.loadArticle()
    }
}
