/*
 * Sends each JavaScript console message from the article WebView to the debug log with its line
 * and source, then falls back to WebChromeClient's default handling.
 */
package com.velrotor.hybrid.articlecontentview

import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient

class ArticleEngineChromeClient() : WebChromeClient() {

    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        Log.d("Article view", "Article view - consoleMessage ${consoleMessage.message()} (line ${consoleMessage.lineNumber()}) of ${consoleMessage.sourceId()}")
        return super.onConsoleMessage(consoleMessage)
    }
}
