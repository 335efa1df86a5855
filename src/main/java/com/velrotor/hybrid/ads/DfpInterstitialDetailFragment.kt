/*
 * Shows one ad spread as a custom-format native ad from Google Ad Manager. onAttach stores the
 * context and the host activity's brand colour. onCreateView inflates a NativeCustomAdView, tints
 * its spinner, sets up the WebView and starts an AdLoader for the ad unit mapped to the spread's
 * page. When the ad arrives, the loaded listener shows an image asset, an HTML URL or inline HTML;
 * if there is none, it broadcasts a remove-spread intent, and a load failure broadcasts the same
 * intent. Resume, pause, stop and visibility-hint callbacks all go through
 * handlePossibleVisibilityChange, which records an impression on a change to visible once the ad
 * has loaded.
 */
package com.velrotor.hybrid.ads

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeCustomFormatAd.OnCustomFormatAdLoadedListener
import com.google.android.gms.ads.LoadAdError
import com.velrotor.core.Core
import com.velrotor.core.publication.PublicationKey
import com.velrotor.hybrid.R
import com.velrotor.hybrid.ScreenUtility
import com.velrotor.hybrid.spread.Spread
import com.velrotor.hybrid.spread.SpreadActivity

/**
 * Must be attached to a SpreadActivity, because onAttach casts the host activity to that type.
 */
class DfpInterstitialDetailFragment : Fragment() {
    // From the arguments and the running configuration, so the fragment manager can create the
    // fragment again after a restart. The provider is the first one, as the spread adapter picks.
    private val provider by lazy { Core.adsCore.adProviders.first { it != null } as DfpAdProvider }
    /**
     * Set in onAttach and read later by onCreateView, setupWebView and the ad callbacks, all of
     * which run after attach.
     */
    private lateinit var context: Context
    private val publicationKey by lazy { PublicationKey.fromUrlValue(requireArguments().getString("publicationKey")!!) }
    /**
     * Read from the arguments on first access; without the "spread" argument from newInstance this
     * throws.
     */
    private val spread by lazy { requireArguments().getParcelable<Spread>("spread")!! }
    /**
     * Created in onCreateView and kept so the ad callbacks and onVisibilityChanged reach the same
     * view.
     */
    private var nativeAdView: NativeCustomAdView? = null

    /**
     * Made visible by a posted call at the end of onCreateView, and hidden again by onAdLoaded or
     * when the WebView finishes a page.
     */
    internal var interstitialLoadingProgress: ProgressBar? = null

    /**
     * Copied from the host SpreadActivity in onAttach; when non-null it is parsed to tint the
     * spinner.
     */
    private var brandPrimaryColor: String? = null

    /**
     * Last visibility seen by handlePossibleVisibilityChange; it starts false, so the first
     * visible call counts as a change.
     */
    protected var isFragmentVisible: Boolean = false
    /**
     * Set true by onAdLoaded and false by onAdFailedToLoad; impressions are recorded only while it
     * is true.
     */
    internal var loadedNativeCustomAd: Boolean = false
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        // Inflated without a parent; the fragment manager attaches the returned view to the
        // container.
        nativeAdView = LayoutInflater.from(context).inflate(R.layout.dfp_native_ad_view, null, false) as NativeCustomAdView
        interstitialLoadingProgress = nativeAdView!!.findViewById(R.id.interstitial_loading_progress)

        if (brandPrimaryColor != null) {
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse, which
            // would abort view creation.
            val progressColor = Color.parseColor(brandPrimaryColor!!)
            if(interstitialLoadingProgress != null) {
                val drawable = interstitialLoadingProgress!!.indeterminateDrawable
                drawable?.setTint(progressColor)
            }
        }
        val imageView = nativeAdView!!.findViewById<ImageView>(R.id.image)
        val webView = nativeAdView!!.findViewById<WebView>(R.id.web_view)
        setupWebView(webView!!)
        // An image click reports whichever asset key the loaded listener stored in assetName.
        imageView!!.setOnClickListener(View.OnClickListener { nativeAdView!!.performClick(nativeAdView!!.assetName) })
        val textView = nativeAdView!!.findViewById<TextView>(R.id.text)

        val templateId = provider.templateId
        val adUnitId = getUnitId(spread)
        // The ad is requested only when both a template id and a unit id for the spread's page
        // exist; otherwise no ad callback ever fires and the spread is not removed.
        if (templateId != null && adUnitId != null) {
            val builder = AdLoader.Builder(context, adUnitId)

            builder.forCustomFormatAd(
                    templateId,
                    OnCustomFormatAdLoadedListener { ad ->
                        nativeAdView!!.setNativeAd(ad)
                        // Becomes the URI of the first image key that has one; choosing it also
                        // stores that key in assetName.
                        val mainImage: Uri?
                        val isTablet = ScreenUtility.isTablet()
                        val isLandscape = context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
                        // Image asset keys, most specific first
                        val possibleImages = ArrayList<String>(3)
                        // For a landscape tablet the keys tried are landscape_tablet, then
                        // any_tablet, then any; a portrait phone tries portrait_phone, any_phone,
                        // any.
                        possibleImages.add((if (isLandscape) "landscape" else "portrait") + "_" + if (isTablet) "tablet" else "phone")
                        possibleImages.add("any_" + if (isTablet) "tablet" else "phone")
                        possibleImages.add("any")
                        // The sequence is lazy, so lookups stop at the first hit and assetName
                        // keeps that key; later keys are never queried.
                        mainImage = possibleImages
                                .asSequence()
                                .map { key ->
                                    val image = ad.getImage(key)
                                    if (image != null && image.uri != null) {
                                        nativeAdView!!.assetName = key
                                        return@map image.uri
                                    }
                                    null
                                }
                                .firstOrNull { uri -> uri != null }

                        // A missing text asset becomes an empty string, so the isEmpty checks
                        // below treat absent and empty alike.
                        val htmlUrl = ad.getText("html_url")?.toString().orEmpty()
                        val html = ad.getText("html")?.toString().orEmpty()
                        // Order of preference: image, then html_url, then inline html; an ad with
                        // none of them is dropped through the remove-spread broadcast.
                        if (mainImage != null) {
                            webView!!.visibility = View.GONE
                            if (context != null) {
                                Glide.with(context)
                                        .load(mainImage)
                                        .apply(RequestOptions().error(R.drawable.ic_error))
                                        .into(imageView)
                                imageView!!.visibility = View.VISIBLE
                            }
                        } else if (!TextUtils.isEmpty(htmlUrl)) {
                            imageView!!.visibility = View.GONE
                            textView!!.visibility = View.GONE
                            nativeAdView!!.assetName = "html_url"
                            webView!!.loadUrl(htmlUrl)
                        } else if (!TextUtils.isEmpty(html)) {
                            imageView!!.visibility = View.GONE
                            textView!!.visibility = View.GONE
                            nativeAdView!!.assetName = "html"
                            // With a null base URL the page loads as about:blank, so relative
                            // links in the HTML have no base to resolve against.
                            webView!!.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
                        } else {
                            // The spread goes in as a Parcelable extra so a receiver of this
                            // action can tell which spread to drop.
                            val intent = Intent()
                            intent.action = "com.velrotor.reader.action.REMOVE_SPREAD"
                            intent.putExtra("spread", spread as Parcelable)
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
                        }
                        // Runs for every branch above, including the remove-spread one; the
                        // headline view is hidden when that asset is empty.
                        if (!TextUtils.isEmpty(ad.getText("Headline"))) {
                            textView!!.text = ad.getText("Headline")
                        } else {
                            textView!!.visibility = View.GONE
                        }
                        nativeAdView!!.tag = "SUCCESS"
                    },
                    null
            )

            val adListener = getCallback(spread)
            // Image assets come back as URLs instead of downloaded drawables, which is why the
            // listener reads image.uri and loads it itself with Glide.
            builder.withAdListener(adListener)
                    .withNativeAdOptions(NativeAdOptions.Builder()
                            .setReturnUrlsForImageAssets(true)
                            .build()
                    )
            val adLoader = builder.build()
            adLoader.loadAd(AdManagerAdRequest.Builder()
                    .build())
        }
        if (interstitialLoadingProgress != null) {
            // Posted to the main looper, so the spinner is shown on a later pass of the main
            // thread rather than during view creation.
            Handler(Looper.getMainLooper()).post { interstitialLoadingProgress!!.visibility = View.VISIBLE }
        }
        return nativeAdView!!
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.context = context
        val activity: Activity? = getActivity()
        // The !! after the cast throws if the host activity is not a SpreadActivity.
        brandPrimaryColor = (activity as SpreadActivity?)!!.brandPrimaryColorString
    }

    /**
     * Uses the right page when it is non-zero, else the left page: right 5 gives 5, right 0 with
     * left 4 gives 4. Returns whatever the provider maps to that page, which may be null.
     */
    fun getUnitId(spread: Spread): String? {
        val page = if (spread.pages.rightPage != 0) spread.pages.rightPage else spread.pages.leftPage
        return provider.getAdForPage(page)
    }



    private fun setupWebView(webView: WebView) {
        val webSettings = webView.settings
        // Scale 1 together with the wide viewport lets the page open zoomed out to its full layout
        // width.
        webView.setInitialScale(1)
        webView.settings.useWideViewPort = true
        // File and content URLs cannot be loaded here, while JavaScript stays enabled for the ad
        // markup.
        webView.settings.allowFileAccess = false
        webView.settings.allowContentAccess = false
        webSettings.javaScriptEnabled = true
        webView.webChromeClient = WebChromeClient()
        webView.webViewClient = object : WebViewClient() {
            // Fires for both the URL and the inline-HTML branch, hiding the spinner and revealing
            // the WebView.
            override fun onPageFinished(view: WebView, url: String) {
                if (interstitialLoadingProgress != null) {
                    interstitialLoadingProgress!!.visibility = View.GONE
                }
                webView.visibility = View.VISIBLE
            }

            // Navigation away from the loaded ad is blocked
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return true
            }
        }
        // Content debugging is switched on only for builds marked debuggable; the setting applies
        // to every WebView in the process, not just this one.
        WebView.setWebContentsDebuggingEnabled((context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
    }

    /**
     * A new listener per load; it captures the spread for the log lines and for removal.
     */
    private fun getCallback(spread: Spread): AdListener {
        return object : AdListener() {
            override fun onAdClosed() {
                Core.log("Dfp ad closed for spread $spread")
            }

            /**
             * Every failure ends in removeSpread; the code branches only choose which log line is
             * written.
             */
            override fun onAdFailedToLoad(errorCode: LoadAdError) {
                loadedNativeCustomAd = false
                Core.log("DFP interstitial couldn't load, removing spread for $spread")
                when {
                    errorCode.code == 3 -> {
                        Core.log("DFP The ad request was successful, but no ad was returned due to lack of ad inventory.")
                    }
                    errorCode.code == 2 -> {
                        Core.log("DFP The ad request was unsuccessful due to network connectivity.")
                    }
                    errorCode.code == 1 -> {
                        Core.log("DFP The ad request was invalid; for instance, the ad unit ID was incorrect.")
                    }
                    errorCode.code == 0 -> {
                        Core.log("DFP Something happened internally; for instance, an invalid response was received from the ad server.")
                    }
                    else -> Core.log("DFP Error. Reason: $errorCode")
                }
                removeSpread()
            }


            override fun onAdOpened() {
                Core.log("Dfp ad opened for spread $spread")
            }

            override fun onAdLoaded() {
                loadedNativeCustomAd = true
                if (interstitialLoadingProgress != null) {
                    interstitialLoadingProgress!!.visibility = View.GONE
                }

                Core.log("Dfp ad loaded for spread $spread")
            }

            /**
             * Sent through LocalBroadcastManager, so only receivers registered there in this
             * process see it.
             */
            private fun removeSpread() {
                val intent = Intent()
                intent.action = "com.velrotor.reader.action.REMOVE_SPREAD"
                intent.putExtra("spread", spread as Parcelable)
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
            }
        }
    }

    /**
     * If the fragment becomes visible before onAdLoaded, nothing is recorded, and the load does
     * not record one later; the next change to visible will.
     */
    protected fun onVisibilityChanged(isVisibleToUser: Boolean) {
        if (isVisibleToUser && loadedNativeCustomAd) {
            if (nativeAdView != null) {
                nativeAdView!!.recordImpression()
            }
        }
    }

    /**
     * Acts only once the fragment is added; a hint set earlier is picked up by onResume through
     * userVisibleHint.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isAdded) {
            handlePossibleVisibilityChange(isVisibleToUser)
        }
    }

    override fun onResume() {
        super.onResume()
        if (userVisibleHint) {
            handlePossibleVisibilityChange(true)
        }
    }

    override fun onPause() {
        super.onPause()
        handlePossibleVisibilityChange(false)
    }

    /**
     * Pause has already reported hidden, so this call usually finds no change and records nothing.
     */
    override fun onStop() {
        super.onStop()
        handlePossibleVisibilityChange(false)
    }

    /**
     * Only a real change reaches onVisibilityChanged: true then true records at most once, while
     * false then true can record again.
     */
    private fun handlePossibleVisibilityChange(newVisibility: Boolean) {
        if (newVisibility != isFragmentVisible) {
            onVisibilityChanged(newVisibility)
        }
        isFragmentVisible = newVisibility
    }

    companion object {
        /**
         * Only the publication key and the spread go into the arguments, and the lazy fields read
         * them back after a restart.
         */
        fun newInstance(adProvider: DfpAdProvider, context: Context, id: Int, publicationKey: PublicationKey, spread: Spread): DfpInterstitialDetailFragment {
            return DfpInterstitialDetailFragment().apply {
                arguments = bundleOf("publicationKey" to publicationKey.urlValue(), "spread" to spread)
            }
        }
    }
}
