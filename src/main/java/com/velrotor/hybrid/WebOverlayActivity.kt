package com.velrotor.hybrid

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * Shows the page of a "Viewer:www(url=…, external=false)" navigation inside the app, with its
 * address above it. Links on the page open in the same view.
 */
class WebOverlayActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)
        val url = intent.getStringExtra("url") ?: return finish()
        findViewById<TextView>(R.id.webview_url_text)!!.text = url
        findViewById<WebView>(R.id.webview)!!.apply {
            settings.javaScriptEnabled = true
            webViewClient = WebViewClient()
            loadUrl(url)
        }
    }
}
