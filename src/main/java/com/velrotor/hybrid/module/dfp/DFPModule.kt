/*
 * Shows an ad inside a hybrid-app module, either as a native custom-format ad when a templateId
 * property is set or as a medium-rectangle banner when it is not. The init block inflates the
 * layout in a main-looper message, and attached() queues its own message after that one, so both
 * load paths find the lateinit views already assigned. For custom-format ads, the load listener
 * stores the ad and showAdViewWithTemplateId() picks an image, an HTML URL or inline HTML by
 * priority, then a headline. The shared callback sets loadedNativeCustomAd and asks the container
 * to redisplay, and isVisible() uses that flag to record impressions.
 */
package com.velrotor.hybrid.module.dfp

import android.content.Context
import android.content.res.Configuration
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Base64
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import com.velrotor.core.ApplicationCoreModuleContainerUXInterface
import com.velrotor.core.Core
import com.velrotor.core.util.ProgressIndicatorUtility
import com.velrotor.hybrid.Module
import com.velrotor.hybrid.R
import com.velrotor.hybrid.ScreenUtility
import com.velrotor.hybrid.ads.NativeCustomAdView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DFPModule(container: ApplicationCoreModuleContainerUXInterface, moduleId: String, context: Context, lifecycle: Lifecycle?) : Module(container, moduleId, context, lifecycle) {

    var templateId: String = ""
    var adUnitId: String = ""
    private lateinit var view: View
    internal var loadedNativeCustomAd = false
    private lateinit var adListener: AdListener
    private val adManagerAdView = AdManagerAdView(context)
    private lateinit var adView: NativeCustomAdView
    /**
     * Stays null until the load listener gets an ad with at least one displayable asset;
     * showAdViewWithTemplateId() renders whatever is stored here.
     */
    private var loadedNativeCustomFormatAd: NativeCustomFormatAd? = null
    private lateinit var webView: WebView
    private lateinit var imageView: ImageView
    private lateinit var textView: TextView

    /**
     * Limits recordImpression to once per continuous visible stretch, and is reset whenever the
     * module is hidden or no ad is loaded.
     */
    private var adImpressionRecorded = false

    /**
     * For example, the calls visible, visible, hidden, visible with an ad loaded give two
     * recordImpression calls: the first and the fourth.
     */
    override fun isVisible(): Boolean {
            val isVisible = super.isVisible()
            if (loadedNativeCustomAd && isVisible) {
                if (!adImpressionRecorded) {
                    adView.recordImpression()
                    adImpressionRecorded = true
                }
            } else {
                this.adImpressionRecorded = false
            }
            return isVisible
        }

    /**
     * Inflation and view lookups run in a later main-looper message, not in the constructor, so
     * until it runs, reading any lateinit view field throws UninitializedPropertyAccessException.
     */
    init {
        Handler(Looper.getMainLooper()).post {
            view = View.inflate(context, R.layout.dfp_module, this)
            adView = view.findViewById(R.id.ad_view)!!
            imageView = view.findViewById(R.id.ad_image)!!
            textView = view.findViewById(R.id.ad_text)!!
            webView = view.findViewById(R.id.ad_web_view)!!
            // JavaScript and DOM storage are enabled for the HTML assets shown in this view, while
            // file and content URL access are turned off.
            webView.settings.javaScriptEnabled = true
            webView.settings.domStorageEnabled = true
            webView.settings.allowFileAccess = false
            webView.settings.allowContentAccess = false
            webView.webViewClient = AdWebViewClient(this, container, moduleId)
        }
    }

    /**
     * Both properties default to empty, and an empty templateId selects the banner path.
     */
    override fun attached() {
        templateId = module.getPropertyString("templateId", "")
        adUnitId = module.getPropertyString("adUnitId", "")
        Handler(Looper.getMainLooper()).post {
            if (templateId.isNotEmpty()) {
                updateAdContent(context, adUnitId, templateId)
            } else {
                updateAdContentWithoutTemplate(adUnitId)
            }
        }
    }


    /**
     * Results arrive later through the listener and callback, so the visibility branch at the end
     * of this method sees flags from earlier loads, not from this request.
     */
    private fun updateAdContent(application: Context, unitId: String, templateId: String) {
        Core.log("** fetch ad for $unitId for $templateId")
        val builder = AdLoader.Builder(application, unitId)

        val listener = NativeCustomFormatAd.OnCustomFormatAdLoadedListener { nativeCustomTemplateAd ->
            Core.log("** custom template ad loaded for $unitId")

            val isTablet = ScreenUtility.isTablet()
            val landscape = context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

            // For a tablet in portrait, the names tried are "portrait_tablet", then "any_tablet",
            // then "any", and the first one with a non-null image URI wins.
            val assetNamesToTry = mutableListOf(
                "${if (landscape) "landscape" else "portrait"}_${if (isTablet) "tablet" else "phone"}",
                "any_${if (!isTablet) "phone" else "tablet"}",
                "any"
            )

            var imageUrl: Uri? = null
            for (assetName in assetNamesToTry) {
                // The exception is caught per name, so a failing asset moves on to the next name
                // instead of ending the listener.
                try {
                    imageUrl = nativeCustomTemplateAd.getImage(assetName)?.uri
                } catch (e: NullPointerException) {
                    Core.log("** NullPointerException for nativeCustomTemplateAd.getImage(assetName) - for unitId = $unitId + assetName = $assetName")
                }

                if (imageUrl != null) {
                    break
                }
            }

            val htmlUrl = nativeCustomTemplateAd.getText("html_url")?.toString().orEmpty()
            val html = nativeCustomTemplateAd.getText("html")?.toString().orEmpty()
            val hasHeadline = !TextUtils.isEmpty(nativeCustomTemplateAd.getText("Headline"))

            // The ad is stored only if it has an image, html_url, html or a Headline; otherwise
            // nothing changes.
            if (imageUrl == null && TextUtils.isEmpty(htmlUrl) && TextUtils.isEmpty(html) && !hasHeadline) {
                Core.log("** Ad loaded nothing to display")
            } else {
                loadedNativeCustomFormatAd = nativeCustomTemplateAd
                val builder = Glide.with(context)
                        .load(imageUrl)
                        .apply(RequestOptions().error(R.drawable.ic_error))
                builder.into(imageView)
                // The image view is shown here first, and showAdViewWithTemplateId() hides it
                // again if it picks an HTML asset instead.
                imageView.visibility = View.VISIBLE
                webView.visibility = View.GONE
                showAdViewWithTemplateId()
                Core.log("** Ad needs display")
            }
        }

        // The null argument means no custom-click listener is set.
        // setReturnUrlsForImageAssets(true) makes the SDK supply image URIs, which the .uri
        // lookups and Glide depend on.
        builder.forCustomFormatAd(templateId, listener, null)
                .withAdListener(callback)
                .withNativeAdOptions(NativeAdOptions.Builder().setReturnUrlsForImageAssets(true).build())
                .build()
                .loadAd(AdManagerAdRequest.Builder().build())

        // performClick reports the assetName chosen in showAdViewWithTemplateId(), and then
        // onAdClicked turns on the progress indicator.
        adView.setOnClickListener {
            adView.performClick(adView.assetName)
            callback.onAdClicked()
        }
        // If nothing is loaded yet, only the container is shown. If the loaded flag is set, the
        // banner view is attached. Otherwise a stored custom-format ad is rendered.
        if (loadedNativeCustomFormatAd == null && !loadedNativeCustomAd) {
            adView.visibility = View.VISIBLE
        } else if (loadedNativeCustomAd) {
            showAdViewWithoutTemplateId()
            adView.visibility = View.VISIBLE
            webView.visibility = View.GONE
            textView.visibility = View.GONE
        } else {
            showAdViewWithTemplateId()
        }
    }

    /**
     * Each read of this getter builds a new AdListener, so the listener given to withAdListener
     * and the one called on click are separate objects that share only the module fields they
     * write.
     */
    private val callback: AdListener
        get() = object : AdListener() {

            override fun onAdClosed() {
                Core.log("DFPModule ** Dfp ad closed")
            }

            // Clearing the flag stops isVisible() from recording impressions, and each error code
            // is only logged.
            override fun onAdFailedToLoad(errorCode: LoadAdError) {
                loadedNativeCustomAd = false
                Core.log("DFPModule ** DFPModule couldn't load Ad")
                when (errorCode.getCode()) {
                    AdRequest.ERROR_CODE_NO_FILL -> Core.log("DFPModule ** The ad request was successful, but no ad was returned due to lack of ad inventory.")
                    AdRequest.ERROR_CODE_NETWORK_ERROR -> Core.log("DFPModule ** The ad request was unsuccessful due to network connectivity.")
                    AdRequest.ERROR_CODE_INVALID_REQUEST -> Core.log("DFPModule ** The ad request was invalid; for instance, the ad unit ID was incorrect.")
                    AdRequest.ERROR_CODE_INTERNAL_ERROR -> Core.log("DFPModule ** Something happened internally; for instance, an invalid response was received from the ad server.")
                    else -> Core.log("DFPModule ** Error. Reason: $errorCode")
                }
            }

            // Opening hides the progress indicator that onAdClicked turned on.
            override fun onAdOpened() {
                ProgressIndicatorUtility.toggleProgressIndicator(false)
                Core.log("DFPModule ** Dfp ad opened")
            }

            // Marks the module ready and asks the container to redisplay this moduleId, which lets
            // a new pass through the view code show the ad.
            override fun onAdLoaded() {
                loadedNativeCustomAd = true
                isReady = true
                container.moduleNeedsDisplay(moduleId)
                Core.log("DFPModule ** Dfp ad loaded")
            }

            override fun onAdClicked() {
                ProgressIndicatorUtility.toggleProgressIndicator(true)
                Core.log("DFPModule ** Dfp ad clicked")
            }
        }

    /**
     * The size is fixed at MEDIUM_RECTANGLE. The unitId parameter goes only to
     * WithoutTemplateAdListener, while the banner reads the adUnitId field, and attached() passes
     * that same field.
     */
    private fun updateAdContentWithoutTemplate(unitId: String) {
        adListener = WithoutTemplateAdListener(unitId, this)
        val adSize = AdSize.MEDIUM_RECTANGLE
        CoroutineScope(Dispatchers.Main).launch {
            adManagerAdView.adUnitId = adUnitId
            adManagerAdView.adListener = adListener
            adManagerAdView.setAdSizes(adSize)
            val adRequest = AdManagerAdRequest.Builder().build()
            adManagerAdView.loadAd(adRequest)
        }
    }

    /**
     * adManagerAdView is one instance for the module's whole life, so adding it again while it
     * already has a parent throws IllegalStateException, which is logged and ignored.
     */
    internal fun showAdViewWithoutTemplateId() {
        CoroutineScope(Dispatchers.Main).launch {
            try {
                adView.addView(adManagerAdView)
            } catch (e: IllegalStateException) {
                Core.log("IllegalStateException: $e")
            }
        }
    }

    /**
     * Binds the stored ad to adView and rebuilds the asset names for the current orientation.
     * Priority runs image, then html_url, then html, and the Headline is handled separately
     * afterwards.
     */
    private fun showAdViewWithTemplateId() {
        val nativeCustomTemplateAd = loadedNativeCustomFormatAd
        adView.setNativeAd(nativeCustomTemplateAd)

        // Same order as the list in updateAdContent(), most specific name first.
        val isTablet = ScreenUtility.isTablet()
        val landscape = context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        val assetNamesToTry = mutableListOf(
            "${if (landscape) "landscape" else "portrait"}_${if (isTablet) "tablet" else "phone"}",
            "any_${if (!isTablet) "phone" else "tablet"}",
            "any"
        )

        var imageUrl: Uri? = null
        for (assetName in assetNamesToTry) {
            val image = nativeCustomTemplateAd?.getImage(assetName)
            imageUrl = image?.uri
            if (imageUrl != null) {
                // assetName records which image asset matched, so a later click reports that same
                // asset.
                adView.assetName = assetName
                break
            }
        }

        val htmlUrl: String = nativeCustomTemplateAd?.getText("html_url")?.toString().orEmpty()
        val html: String = nativeCustomTemplateAd?.getText("html")?.toString().orEmpty()

        if (imageUrl != null) {
            Core.log("DFPModule ** ad displaying image ad")
            webView.visibility = View.GONE
            textView.visibility = View.GONE
            val builder = Glide.with(context)
                    .load(imageUrl)
                    .apply(RequestOptions().error(R.drawable.ic_error))
            builder.into(imageView)

        } else if (!TextUtils.isEmpty(htmlUrl)) {
            Core.log("DFPModule ** ad displaying html url")
            imageView.visibility = View.GONE
            textView.visibility = View.GONE
            adView.assetName = "html_url"
            webView.visibility = View.VISIBLE
            webView.loadUrl(htmlUrl)

        } else if (!TextUtils.isEmpty(html)) {
            Core.log("DFPModule ** ad displaying html")
            imageView.visibility = View.GONE
            textView.visibility = View.GONE
            adView.assetName = "html"
            webView.visibility = View.VISIBLE
            // The markup is passed as Base64 with the "base64" encoding, so loadData does not need
            // to percent-escape characters such as '#' or '%'.
            webView.loadData(Base64.encodeToString(html.toByteArray(Charsets.UTF_8), Base64.NO_PADDING), "text/html", "base64")

        }

        // This branch changes only the text and never makes textView visible, so the headline
        // appears only if no branch above hid the view.
        if (!TextUtils.isEmpty(nativeCustomTemplateAd?.getText("Headline"))) {
            Core.log("DFPModule ** ad displaying headline")
            textView.text = nativeCustomTemplateAd?.getText("Headline")
        } else {
            textView.visibility = View.GONE
        }

        // The tag is set on every call, whichever branch ran, including when none did.
        adView.tag = "SUCCESS"
    }

    override fun detachModuleConfiguration() {
        super.detachModuleConfiguration()
    }

    override fun navigateTo(localPath: String) {
        if (localPath == "") {
        }
    }

    companion object {

        const val MODULE_TYPE = "DFP"
    }
}
