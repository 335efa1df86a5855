/*
 * Hosts a WebView in a module screen, loads the configured "url" property with a fixed User-Agent
 * header, and reports navigation state to the application core. attached() sets up the view on the
 * main looper and installs a WebViewClientCompat. Its callbacks toggle the progress indicator and
 * mark the module ready. On listed hosts they also inject an SSO login or logout script after
 * three seconds. Later URL changes arrive through the subscribed updateUrl or through navigateTo
 * paths such as "url.<address>". When the module is detached, that address waits in toUrl until
 * the next updateUrl. currentLoadedUrl is rewritten after most loads and is read by the "back"
 * path.
 */
package com.velrotor.hybrid.module.web.owa

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.webkit.WebResourceErrorCompat
import androidx.webkit.WebViewClientCompat

import com.velrotor.core.ApplicationCoreModuleContainerUXInterface
import com.velrotor.core.ConfigurationAccessor
import com.velrotor.core.ConfigurationHelper
import com.velrotor.core.Core
import com.velrotor.core.ValidationCore
import com.velrotor.hybrid.Module
import com.velrotor.hybrid.R
import com.velrotor.hybrid.module.oneTrust.OneTrustConsent
import com.velrotor.hybrid.module.web.CustomWebChromeClient

import de.infonline.lib.iomb.IOMBHybridBridge
import de.infonline.lib.iomb.IOMbOEWAHybridBridge

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Every constructor argument goes unchanged to Module, and no view exists until attached() has run
 * its posted setup.
 */
class SNWeb(
    container: ApplicationCoreModuleContainerUXInterface,
    moduleId: String,
    context: Context,
    lifecycle: Lifecycle?
) : Module(container, moduleId, context, lifecycle) {

    companion object {
        @JvmField
        val MODULE_TYPE = "SNWeb"
    }

    /**
     * When true, the module reports itself ready at the first page start instead of waiting for a
     * page to finish.
     */
    internal var immediatelyReady: Boolean = false
    private lateinit var view: View
    /**
     * Assigned only inside the runnable posted by attached(), so any access before that runnable
     * has run throws UninitializedPropertyAccessException.
     */
    internal lateinit var webView: WebView
    /**
     * Both bridges are replaced on every remote load in updateUrl and destroyed in hidden().
     */
    private var iombHybridBridge: IOMBHybridBridge? = null
    private var iombOewaHybridBridge: IOMbOEWAHybridBridge? = null
    /**
     * Read only by the "back" path, which skips one more history entry when the page it lands on
     * equals this value.
     */
    private lateinit var currentLoadedUrl: String
    internal var einloggenButtonTrigger = false
    /**
     * Compared case-insensitively but whole against the finished page's host, so
     * "KARRIERE.news.example" matches while an unlisted subdomain gets no SSO script.
     */
    internal val whiteListedDomains = arrayListOf(
        "www.news.example",
        "news.example",
        "www.karriere.news.example",
        "karriere.news.example",
        "www.immo.news.example",
        "immo.news.example",
        "www.sso.news.example"
    )

    /**
     * Captured from the "url" property at attach time, and used by the "home" path and the isHome
     * flag.
     */
    internal var homeUrl = ""
    /**
     * Holds an address requested while the module was detached, and updateUrl uses it in place of
     * the property value.
     */
    private var toUrl = ""

    @SuppressLint("CheckResult", "SetJavaScriptEnabled")
    override fun attached() {
        // Read again later by the onLoadResource closure, so zoom support is fixed at attach time.
        val zoomAllowed = module.getPropertyBoolean("allowZoom", true)
        homeUrl = module.getPropertyString("url", "")
        // A moduleHeight() of -1 switches readiness to page start.
        if (moduleHeight() == -1) {
            immediatelyReady = true
        }

        // Handler messages on one looper run in posting order, so work that updateUrl posts after
        // this runnable finds webView already set.
        Handler(Looper.getMainLooper()).post {
            view = View.inflate(context, R.layout.web_module, this)
            webView = view.findViewById(R.id.web_module_view)!!
            webView.settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                allowFileAccess = true
                allowContentAccess = true
                // The agent comes from customHeader, so it matches the header that is sent with
                // each explicit loadUrl.
                userAgentString = customHeader["User-Agent"]
            }
            allowZoom(zoomAllowed)
            // The cast throws ClassCastException if the module's context is not a
            // FragmentActivity.
            val customWebChromeClient = CustomWebChromeClient(context as FragmentActivity, webView)
            webView.webChromeClient = customWebChromeClient
            webView.webViewClient = object : WebViewClientCompat() {
                @Deprecated("Deprecated in Java")
                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    url: String?
                ): Boolean {
                    // Every navigation is intercepted. The login scheme opens LoginContainer, and
                    // any other URL is reloaded with the custom header. Returning true stops the
                    // WebView from loading the URL itself.
                    if (url.equals("newsapp://login")) {
                        einloggenButtonTrigger = true
                        Core.applicationCore!!.navigateTo("Viewer:container(containerId=LoginContainer)")
                    } else view?.loadUrl(url.toString(), customHeader)
                    return true
                }

                override fun onPageStarted(
                    view: WebView?,
                    url: String?,
                    favicon: Bitmap?
                ) {
                    super.onPageStarted(view, url, favicon)
                    // A close request hides the view and skips the readiness, consent and state
                    // work below.
                    if (handleOnboardingClose(url)) return
                    if (!isReady && immediatelyReady) {
                        isReady = true
                        container.moduleNeedsDisplay(moduleId)
                    }

                    // Consent is passed again on every page start, because each new document
                    // starts without it.
                    OneTrustConsent.passOneTrustJSConsent(webView)

                    // Progress is shown only while the module is visible, and onPageFinished hides
                    // it under the same check.
                    if (isShown) {
                        Core.applicationCore!!.navigateTo("Application:toggleProgress(show=true)")
                    }

                    Core.applicationCore!!.writeRuntimeStateValue(
                        "webViewState",
                        mapOf(
                            "isHome" to homeUrl.equals(url).toString(),
                            "canGoBack" to webView.canGoBack().toString(),
                            "canGoForward" to webView.canGoForward().toString()
                        )
                    )

                }

                override fun onReceivedError(
                    view: WebView,
                    request: WebResourceRequest,
                    error: WebResourceErrorCompat
                ) {
                    super.onReceivedError(view, request, error)
                    Core.errorLog("Error loading page: $error")
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    if (isShown) {
                        Core.applicationCore!!.navigateTo("Application:toggleProgress(show=false)")
                    }
                    // A null URL or an unparsable host leaves host null, and then the loop below
                    // does nothing.
                    val host = url?.let { Uri.parse(it).host }
                    for (domain in whiteListedDomains) {
                        if (host != null) {
                            if (host.equals(domain, ignoreCase = true)){
                                // Credentials are loaded fresh each time a listed host finishes
                                // loading.
                                val credentialsConfiguration = ValidationCore.CredentialsConfiguration.loadDefaultOrInit()
                                // Uri.encode leaves apostrophes as they are, which would end the JS string literal
                                val username = Uri.encode(credentialsConfiguration.credentials.username ?: "").replace("'", "%27")
                                val password  = Uri.encode(credentialsConfiguration.credentials.password ?: "").replace("'", "%27")

                                // After 3000 ms the current host is checked again, so the script
                                // is not run if the page has moved to another host in the
                                // meantime.
                                Handler().postDelayed({
                                    val currentHost = webView.url?.let { Uri.parse(it).host }
                                    if (currentHost == null || !currentHost.equals(domain, ignoreCase = true)) return@postDelayed
                                    // An absent credential encodes to an empty string. Only when
                                    // both are empty does the script log out, and otherwise it
                                    // logs in with the escaped values.
                                    if (username.isNullOrEmpty() && password.isNullOrEmpty()) {
                                        injectJavaScript(webView, "javascript:(function(){ SSO.jumpToLogout(); })()")
                                    } else {
                                        injectJavaScript(webView, "javascript:(function(){ SSO.loginByCredentials('$username', '$password'); })()")
                                    }
                                }, 3000)
                            }
                        }
                    }
                    // If neither the immediate path nor an earlier page has marked the module
                    // ready, the first finished page does so.
                    if (!isReady) {
                        isReady = true
                        container.moduleNeedsDisplay(moduleId)
                    }
                }

                override fun onLoadResource(view: WebView, url: String?) {
                    // onLoadResource fires for each sub-resource, so the viewport override runs
                    // many times per page and allows pinch zoom up to 6x.
                    if (zoomAllowed) {
                        view.loadUrl("javascript:document.getElementsByName(\"viewport\")[0].setAttribute(\"content\", \"width=device-width, initial-scale=1.0, maximum-scale=6.0, user-scalable=yes\");")
                    }
                    super.onLoadResource(view, url)
                }
            }
        }

        // Each change of the "url" property calls updateUrl with the new configuration.
        subscribeToProperty("url", this::updateUrl)
    }

    override fun pullToRefresh() {
        // The reload runs on the Main dispatcher because WebView calls must be made on the UI
        // thread.
        CoroutineScope(Dispatchers.Main).launch {
            webView.reload()
            currentLoadedUrl = webView.url.toString()
        }
    }

    override fun shown() {
        super.shown()
        if (einloggenButtonTrigger) {
            webView.reload()
            currentLoadedUrl = webView.url.toString()
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun updateUrl(properties: List<String>, result: ConfigurationHelper) {
        Handler(Looper.getMainLooper()).post {
            result.getPropertyStringOrNull("url")?.let {
                val url = if (toUrl.isBlank()) it
                else toUrl
                toUrl = ""
                Core.log("WebModule updateUrl $url")
                // This shadows the inherited module with its ConfigurationAccessor view, so
                // getPropertyBoolean can be called on it.
                val module = module as ConfigurationAccessor

                if (module.getPropertyBoolean("isLocalWebView")) {
                    webView.loadUrl("file:///android_asset/Onboarding/$url")
                    currentLoadedUrl = webView.url.toString()
                } else {
                    iombHybridBridge?.destroy()
                    iombOewaHybridBridge?.destroy()
                    iombHybridBridge = IOMBHybridBridge()
                    iombHybridBridge!!.configureWebViewForIOMbHybridMeasurement(webView)
                    iombOewaHybridBridge = IOMbOEWAHybridBridge()
                    iombOewaHybridBridge!!.configureWebViewForIOMbOEWAHybridMeasurement(webView)

                    webView.loadUrl(url, customHeader)
                    currentLoadedUrl = webView.url.toString()
                }
            }
        }
    }

    // Function to inject JavaScript code into the WebView
    internal fun injectJavaScript(webView: WebView, javascript: String) {
        // A "javascript:" URL runs the script in the current page instead of navigating away from
        // it.
        webView.loadUrl(javascript)
        currentLoadedUrl = webView.url.toString()
    }

    /**
     * Each read builds a new map holding only User-Agent. That map serves both as the settings'
     * agent string and as the extra header on loads.
     */
    internal val customHeader: Map<String, String>
        get() {
            val customHeaders = HashMap<String, String>()
            customHeaders["User-Agent"] = "Mozilla/5.0 (Linux; Android 14; SM-X706B Build/UP1A.231005.007; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/120.0.6099.210 Safari/537.36 NewsReader"
            return customHeaders
        }

    /**
     * A null callback skips notification of the removal, and flush() writes the cookie store to
     * storage.
     */
    private fun clearCookies(context: Context) {
        CookieManager.getInstance().removeAllCookies(null)
        CookieManager.getInstance().flush()
    }

    //handle back key when user clicks back button with webView
    override fun onKeyDown( keyCode: Int, event: KeyEvent): Boolean {
        // Back steps through WebView history while possible. Otherwise the default key handling
        // runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) {
                webView.goBack()
                return true
            }
        }
         return super.onKeyDown(keyCode, event)
    }

    internal fun handleOnboardingClose(navUrl: String?): Boolean =
        if (navUrl == "newsapp://close") {
            webView.setVisibility(View.GONE)
            Core.applicationCore!!.navigateTo("Application:dismissOnboarding()")
            true
        } else false

    /**
     * Clears webViewState before detaching, so consumers do not keep stale back, forward or home
     * flags.
     */
    override fun detachModuleConfiguration() {
        Core.applicationCore!!.writeRuntimeStateValue(
            "webViewState",
            emptyMap<String, Any>()
        )
        super.detachModuleConfiguration()
    }

    /**
     * Dispatches on the exact words forward, back, home and refresh. Any other path is handled
     * only if it contains "url.".
     */
    override fun navigateTo(localPath: String) {
        // Check if the URL is 'forward', 'back', 'refresh, 'home or a specific url
        when {
            localPath == "forward" -> {
                Handler(Looper.getMainLooper()).post {
                    webView.goForward()
                }
            }

            localPath == "back" -> {
                Handler(Looper.getMainLooper()).post {
                    // Check if it's possible to go back in the WebView
                    if (webView.canGoBack()) {
                        webView.goBack()
                        // If going back lands on the URL recorded as currently loaded, a second
                        // goBack skips that duplicate entry.
                        if(webView.url == currentLoadedUrl){
                            webView.goBack()
                        }
                    }
                }
            }

            localPath == "home" -> {
                Core.log("WebModule: $moduleId localPath: $localPath")
                Handler(Looper.getMainLooper()).post {
                    webView.loadUrl(homeUrl)
                    currentLoadedUrl = webView.url.toString()
                }
            }

            localPath == "refresh" -> {
                // refresh page
                Handler(Looper.getMainLooper()).post {
                    webView.reload()
                    currentLoadedUrl = webView.url.toString()
                }
            }

            else -> {
                Core.log("WebModule: $moduleId localPath: $localPath")
                if (localPath.contains("url.")) {
                    val url = localPath.substringAfter('.')
                    if (!isDetached()) {
                        Core.log("WebModule: $moduleId localPath: $localPath updating module")
                        // Writing the address into the configuration lets later property reads
                        // return it, and the direct load below runs only when the view exists.
                        Core.configurationCore!!
                            .updateConfigurationAtId(moduleId, mapOf<String, Any>(Pair("url", url)))

                        if (this::webView.isInitialized) {
                            Handler(Looper.getMainLooper()).post {
                                webView.loadUrl(url, customHeader)
                                // Unlike the other paths, this one records the requested address
                                // instead of reading webView.url.
                                currentLoadedUrl = url
                            }
                        }

                    } else {
                        Core.log("WebModule: $moduleId localPath: $localPath setting to url waiting for attached")
                        // The address waits here until updateUrl next runs after attachment.
                        toUrl = url
                    }
                }
            }
        }
    }

    override fun supportsPullToRefresh(): Boolean {
        return true
    }

    override fun hidden() {
        super.hidden()
        // The bridges are destroyed only when both exist, and the references stay in place until
        // updateUrl replaces them.
        if (iombHybridBridge != null && iombOewaHybridBridge != null) {
            iombHybridBridge!!.destroy()
            iombOewaHybridBridge!!.destroy()
        }
    }

    /**
     * Zoom uses the built-in gesture without on-screen controls. While a touch is in progress, the
     * listener asks the parent not to intercept, so scrolling in both directions stays inside the
     * WebView. ACTION_UP hands control back. Returning false lets the WebView still handle every
     * event.
     */
    private fun allowZoom(allow: Boolean) {
        if (!allow) {
            webView.settings.displayZoomControls = false
            webView.settings.setBuiltInZoomControls(false)
        } else {
            webView.settings.setBuiltInZoomControls(true)
            webView.settings.displayZoomControls = false
            webView.setOnTouchListener { _, event ->
                when (event.action) {
                    MotionEvent.ACTION_UP -> {
                        webView.parent.requestDisallowInterceptTouchEvent(
                            false
                        )
                    }

                    //This is the part important to get the 2 axis scroll
                    else -> {
                        webView.parent.requestDisallowInterceptTouchEvent(
                            true
                        )
                    }
                }
                false
            }
        }
    }
}
