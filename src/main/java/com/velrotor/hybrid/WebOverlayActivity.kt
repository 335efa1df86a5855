package com.velrotor.hybrid

import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import com.velrotor.core.Core

/**
 * Shows the page of a "Viewer:www(url=…, external=false)" navigation inside the app, under the top
 * bar of the viewer's node (ViewerId) and with its address above it. Links on the page open in the
 * same view; newsapp:// links are the app's: newsapp://close closes the viewer.
 */
class WebOverlayActivity : ViewerCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)
        val url = intent.getStringExtra("url") ?: return finish()
        findViewById<TextView>(R.id.webview_url_text)!!.text = url
        findViewById<WebView>(R.id.webview)!!.apply {
            settings.javaScriptEnabled = true
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    if (request.url.scheme != "newsapp") return false
                    if (request.url.toString() == "newsapp://close") finish()
                    return true
                }
            }
            loadUrl(url)
        }
        Core.applicationCore.addViewerToStack("www", this)
        withThemeHelperAvailable { createTopBarWithNode(viewerId ?: "Root") }
    }
}
