package com.velrotor.hybrid.module.dfp

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.velrotor.core.ApplicationCoreModuleContainerUXInterface
import com.velrotor.core.Core
import com.velrotor.core.NavigationHelper

/**
 * The web view of an HTML ad: once its page has loaded the module is ready to be displayed, and a
 * link in the ad opens outside the module.
 */
class AdWebViewClient(
    private val module: DFPModule,
    private val container: ApplicationCoreModuleContainerUXInterface,
    private val moduleId: String
) : WebViewClient() {

    override fun onPageFinished(view: WebView, url: String) {
        module.isReady = true
        container.moduleNeedsDisplay(moduleId)
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        Core.applicationCore.navigateTo(NavigationHelper.buildViewerWWW(request.url.toString()))
        return true
    }
}
