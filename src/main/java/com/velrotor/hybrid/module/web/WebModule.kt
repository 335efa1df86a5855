/*
 * Hosts a configurable WebView as a hybrid module. attached() reads its properties, sets up the
 * WebView and its clients on the main thread, then subscribes updateUrl to the "url" property.
 * updateUrl clears cookies and loads each new address. The page client reports readiness to the
 * container, toggles the app progress indicator, publishes history state as "webViewState", and
 * schedules an SSO login script on HTTPS pages of listed hosts. navigateTo posts back, forward,
 * refresh and home to the main thread; "url.<x>" paths either update configuration or park the
 * address in toUrl.
 */
package com.velrotor.hybrid.module.web

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import com.velrotor.core.ApplicationCoreModuleContainerUXInterface
import com.velrotor.core.ConfigurationHelper
import com.velrotor.core.Core
import com.velrotor.core.ValidationCore
import com.velrotor.hybrid.Module
import com.velrotor.hybrid.R
import com.velrotor.hybrid.module.oneTrust.OneTrustConsent

class WebModule(container: ApplicationCoreModuleContainerUXInterface, moduleId: String, context: Context, lifecycle: Lifecycle?) : Module(container, moduleId, context, lifecycle) {
    /**
     * Assigned inside the block that attached() posts, so it is usable only after that block has
     * run on the main thread.
     */
    private lateinit var webView: WebView
    private var view: View? = null
    /**
     * A page host qualifies for the login script if it equals an entry or ends with "." plus an
     * entry.
     */
    private val whiteListedDomains = arrayListOf(
        "www.news.example",
        "news.example",
        "www.jobs.news.example",
        "jobs.news.example",
        "www.realty.news.example",
        "realty.news.example"
    )
    /**
     * Configured "url" property; it is compared with each started page for isHome and reloaded by
     * the "home" path.
     */
    private var homeUrl = ""
    /**
     * True when the module fills its parent's height; readiness is then reported at the first page
     * start instead of at page finish.
     */
    private var immediatelyReady = false


    companion object {
        const val MODULE_TYPE = "Web"
    }

    override fun attached() {
        // Zoom stays allowed when the property is absent.
        val isZoomAllowed = module.getPropertyBoolean("allowZoom", true)
        homeUrl = module.getPropertyString("url", "")
        if (moduleHeight() == ViewGroup.LayoutParams.MATCH_PARENT) {
            immediatelyReady = true
        }
        // The subscription below runs before this block. updateUrl also posts to the main looper,
        // so its loadUrl is queued behind this setup.
        Handler(Looper.getMainLooper()).post {
            view = inflate(context, R.layout.web_module, this)
            webView = view!!.findViewById(R.id.web_module_view)!!
            webView.settings.javaScriptEnabled = true
            webView.settings.domStorageEnabled = true
            webView.settings.allowFileAccess = true
            webView.settings.allowContentAccess = true
            // context must be a FragmentActivity; otherwise the cast throws.
            webView.webChromeClient = CustomWebChromeClient(context as FragmentActivity, webView)
            allowZoom(isZoomAllowed)
            webView.webViewClient = object : WebViewClient() {
                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                    OneTrustConsent.passOneTrustJSConsent(webView)
                    // isReady keeps the container from being told twice; onPageFinished checks the
                    // same flag.
                    if (!isReady && immediatelyReady) {
                        isReady = true
                        container.moduleNeedsDisplay(moduleId)
                    }
                    // The close URL hides the WebView, dismisses onboarding and skips the progress
                    // and state updates below.
                    if (handleOnboardingClose(url)) return

                    super.onPageStarted(view, url, favicon)
                    if (isShown) {
                        Core.applicationCore.navigateTo("Application:toggleProgress(show=true)")
                    }
                    // All values are strings. For example, isHome is "true" only when the started
                    // url equals homeUrl exactly, character for character.
                    Core.applicationCore.writeRuntimeStateValue("webViewState", mapOf(
                        "isHome" to (homeUrl == url).toString(),
                        "canGoBack" to webView.canGoBack().toString(),
                        "canGoForward" to webView.canGoForward().toString())
                    )
                }

                override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                    super.onReceivedError(view, request, error)
                    // Errors are only logged; readiness is not reported here.
                    Core.errorLog("Error loading page: $error")
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    if (isShown) {
                        Core.applicationCore.navigateTo("Application:toggleProgress(show=false)")
                        // Signs the page in through its SSO script with the stored credentials
                        val pageUri = url?.let { Uri.parse(it) }
                        val host = pageUri?.host
                        // equals on a null scheme gives false, so a null or schemeless url skips
                        // the loop.
                        val isHttps = pageUri?.scheme.equals("https", ignoreCase = true)
                        for (domain in whiteListedDomains) {
                            // Example: host "m.news.example" matches the entry "news.example"
                            // through the dot suffix, while "fakenews.example" matches no entry.
                            if (isHttps && host != null && (host == domain || host.endsWith(".$domain"))) {
                                val credentialsConfiguration = ValidationCore.CredentialsConfiguration.loadDefaultOrInit()
                                // Uri.encode leaves apostrophes as they are, so they become %27;
                                // otherwise they would close the single-quoted JS literals.
                                // Missing credentials become empty strings.
                                val username = Uri.encode(credentialsConfiguration.credentials.username ?: "").replace("'", "%27")
                                val password = Uri.encode(credentialsConfiguration.credentials.password ?: "").replace("'", "%27")
                                // Handler() binds to the current thread's looper, so the delayed
                                // block runs on the thread that ran onPageFinished.
                                val handler = Handler()
                                // The login script runs 3000 ms after the page finished, through
                                // loadUrl on the current webView, if that page is still shown.
                                handler.postDelayed({
                                    if (webView.url == url) {
                                        injectJavaScript(webView, "javascript:(function(){ SSO.loginByCredentials('$username', '$password'); })()")
                                    }
                                }, 3000)
                                // At most one login script is scheduled per finished page.
                                break
                            }
                        }
                    }

                    // Modules that are not full height become ready after their first finished
                    // load; later loads skip this step.
                    if (!isReady) {
                        isReady = true
                        container.moduleNeedsDisplay(moduleId)
                    }
                }

                override fun onLoadResource(view: WebView, url: String?) {
                    if (isZoomAllowed) {
                        // The page's first viewport meta tag is rewritten to allow pinch zoom up
                        // to 6x each time a resource loads.
                        val injection = "javascript:" +
                            "document.getElementsByName(\"viewport\")[0]" +
                            ".setAttribute(\"content\", " +
                            "\"width=device-width, initial-scale=1.0, maximum-scale=6.0, user-scalable=yes\");"
                        view.loadUrl(injection)
                    }
                    super.onLoadResource(view, url)
                }

            }
        }
        Core.log("WebModule subscribeToProperty")
        this.subscribeToProperty("url", this::updateUrl)
    }

    private var toUrl = ""


    /**
     * Called for each "url" property change; the work is posted because it touches webView.
     */
    fun updateUrl(properties: List<String>, result: ConfigurationHelper) {
        Core.log("WebModule updateUrl $properties")
        Handler(Looper.getMainLooper()).post {
            var url = result.getPropertyStringOrNull("url")
            if (url != null) {
                // A url parked by navigateTo while detached replaces the delivered value once and
                // is then cleared.
                if (toUrl.isNotBlank()) {
                    url = toUrl
                }
                toUrl = ""
                clearCookies(context)
                if (module.getPropertyBoolean("isLocalWebView")) {
                    webView.loadUrl("file:///android_asset/Onboarding/$url")
                } else {
                    webView.loadUrl(url)
                }
            }
        }
    }

    private fun clearCookies(context: Context?) {
        // Passing null removes all cookies without a completion callback; flush then writes the
        // cookie store to storage.
        CookieManager.getInstance().removeAllCookies(null)
        CookieManager.getInstance().flush()
    }

    private fun injectJavaScript(webView: WebView, javascript: String) {
        webView.loadUrl(javascript)
    }

    private fun allowZoom(allow: Boolean) {
        @Suppress("DEPRECATION")
        webView.settings.displayZoomControls = false
        webView.settings.builtInZoomControls = allow
        if (allow) {
            // While a gesture lasts, the parent may not intercept touches, so pinches and pans
            // reach the WebView; ACTION_UP releases this. Returning false keeps the WebView's own
            // touch handling.
            webView.setOnTouchListener { _, event ->
                val action = event.action
                if (action == MotionEvent.ACTION_UP) {
                    webView.parent.requestDisallowInterceptTouchEvent(false)
                } else {
                    webView.parent.requestDisallowInterceptTouchEvent(true)
                }
                false
            }
        }
    }

    private fun handleOnboardingClose(navUrl: String?): Boolean {
        // Only an exact match closes; a query or a trailing slash does not count.
        val isOnboardingFinish = navUrl == "newsapp://close"
        return if (isOnboardingFinish) {
            webView.visibility = View.GONE
            Core.applicationCore.navigateTo("Application:dismissOnboarding()")
            true
        } else {
            false
        }
    }

    override fun detachModuleConfiguration() {
        // An empty map replaces the published history flags before the base class detaches.
        Core.applicationCore.writeRuntimeStateValue("webViewState", mapOf<String, Any>())
        super.detachModuleConfiguration()
    }

    override fun navigateTo(localPath: String) {
        // The fixed commands post their work to the main thread and return early; any other path
        // falls through to the "url." check.
        when (localPath) {
            "back" -> {
                Handler(Looper.getMainLooper()).post {
                    webView.goBack()
                }
                return
            }
            "forward" -> {
                Handler(Looper.getMainLooper()).post {
                    webView.goForward()
                }
                return
            }
            "refresh" -> {
                Handler(Looper.getMainLooper()).post {
                    webView.reload()
                }
                return
            }
            "home" -> {
                Core.log("WebModule: " + moduleId + " localPath: " + localPath)
                Handler(Looper.getMainLooper()).post {
                    webView.loadUrl(homeUrl)
                }
                return
            }
        }
        Core.log("WebModule: " + moduleId + " localPath: " + localPath)
        if (localPath.contains("url.")) {
            val url = localPath.substringAfter('.')
            if (!isDetached()) {
                Core.log("WebModule: " + moduleId + " localPath: " + localPath + " updating module")
                // Writes this module's "url" configuration entry, which is the property attached()
                // subscribes updateUrl to.
                Core.configurationCore.updateConfigurationAtId(moduleId, mapOf("url" to url))
            } else {
                Core.log("WebModule: " + moduleId + " localPath: " + localPath + " setting to url waiting for attached")
                // While detached, the address waits in toUrl, and updateUrl uses it in place of
                // the next url it receives.
                toUrl = url
            }
        }
    }
}
