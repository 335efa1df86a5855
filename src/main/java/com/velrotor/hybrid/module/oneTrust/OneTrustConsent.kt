package com.velrotor.hybrid.module.oneTrust

import android.content.Context
import android.util.Log
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import com.onetrust.otpublishers.headless.Public.OTCallback
import com.onetrust.otpublishers.headless.Public.OTEventListener
import com.onetrust.otpublishers.headless.Public.OTPublishersHeadlessSDK
import com.onetrust.otpublishers.headless.Public.Response.OTResponse
import com.onetrust.otpublishers.headless.Public.OTUIDisplayReason.OTUIDisplayReason
import com.velrotor.core.Core
import com.velrotor.hybrid.R
import com.velrotor.hybrid.module.owa.OwaNoConsentTracking
import com.velrotor.hybrid.module.owa.OwaWithConsentTracking
import com.velrotor.hybrid.statistics.FirebaseTracker

/**
 * This class has all logic related to initializing and displaying of OneTrust module,
 * it works together with OWA and Firebase tracking
 */
object OneTrustConsent {
    const val ONE_TRUST_LOG_TAG = "OneTrustConsent"

    /**
     * Set by initAndShowOneTrustBanner. showOneTrustBanner reads it without a check and throws if
     * init never ran, while passOneTrustJSConsent silently does nothing in that case.
     */
    private lateinit var appContextInit: Context
    var consentPayload = ""


    /**
     * Initialize SDK, show Banner when needed and init OWA tracking
     * based on the performance cookies consent,
     * and listen for the consent UI events
     *
     * @param activity activity hosting the consent UI
     */
    fun initAndShowOneTrustBanner(activity: AppCompatActivity) {
        // Stored before the SDK starts, so later calls can build their own SDK instances against
        // the application context of this activity.
        this.appContextInit = activity.applicationContext
        val oneTrustPublishersHeadlessSDK = OTPublishersHeadlessSDK(activity)
        val domainURL = activity.getResources().getString(R.string.domain_url)
        val domainIdentifier = activity.getResources().getString(R.string.domain_id)
        val langCode = activity.getResources().getString(R.string.language_code)
        val storageLocation: String? = null
        oneTrustPublishersHeadlessSDK.startSDK(
            domainURL,
            domainIdentifier,
            langCode,
            storageLocation,
            object : OTCallback {
                /**
                 * Triggered if the SDK has been started successfully
                 * @param otSuccessResponse Success response of OTCallback type
                 */

                override fun onSuccess(otSuccessResponse: OTResponse) {
                    // The WebView consent script is cached here on every successful start, before
                    // the banner decision.
                    consentPayload = "${oneTrustPublishersHeadlessSDK.getOTConsentJSForWebView()}"
                    // SDK started successfully.
                    // Display banner based on `shouldShowBanner()`
                    Log.i(
                        ONE_TRUST_LOG_TAG,
                        otSuccessResponse.getResponseMessage()
                    )
                    // While the banner still has to be shown, tracking is not applied here. It is
                    // applied from allSDKViewsDismissed once the user closes the consent UI.
                    // Otherwise the stored consent is applied right away.
                    if (oneTrustPublishersHeadlessSDK.shouldShowBanner()) {
                        // Show Banner UI
                        oneTrustPublishersHeadlessSDK.setupUI(
                            activity!!,
                            0
                        )
                    } else {
                        applyTrackingBasedOnConsent(activity, oneTrustPublishersHeadlessSDK)
                    }
                }

                /**
                 * Triggered in case of an error while starting the SDK
                 * @param otErrorResponse Error response of OTErrorResponse type
                 */
                override fun onFailure(otErrorResponse: OTResponse) {
                    // SDK start had failed.
                    // Check response message for cause.
                    Log.i(ONE_TRUST_LOG_TAG, otErrorResponse.toString())
                }
            })
        // Of these callbacks, only allSDKViewsDismissed changes app state; all the others only
        // log.
        oneTrustPublishersHeadlessSDK.addEventListener(object : OTEventListener() {

            override fun onShowBanner(otUIDisplayReason: OTUIDisplayReason?) {
                // Banner is displayed
                Log.d(ONE_TRUST_LOG_TAG, "onShowBanner")
            }

            override fun onHideBanner() {
                // Banner is dismissed
                Log.d(ONE_TRUST_LOG_TAG, "onHideBanner")
            }

            override fun onBannerClickedAcceptAll() {
                // Banner Accept All button is clicked
                Log.d(ONE_TRUST_LOG_TAG, "onBannerClickedAcceptAll")
            }

            override fun onBannerClickedRejectAll() {
                // Banner Reject All button is clicked
                Log.d(ONE_TRUST_LOG_TAG, "onBannerClickedRejectAll")
            }

            override fun onShowPreferenceCenter(otUIDisplayReason: OTUIDisplayReason?) {
                // Preference Center is displayed
                Log.d(ONE_TRUST_LOG_TAG, "onShowPreferenceCenter")
            }

            override fun onHidePreferenceCenter() {
                // Preference Center is dismissed
                Log.d(ONE_TRUST_LOG_TAG, "onHidePreferenceCenter")
            }

            override fun onPreferenceCenterAcceptAll() {
                // Preference Center Accept All button is clicked
                Log.d(ONE_TRUST_LOG_TAG, "onPreferenceCenterAcceptAll")
            }

            override fun onPreferenceCenterRejectAll() {
                // Preference Center Reject All button is clicked
                Log.d(ONE_TRUST_LOG_TAG, "onPreferenceCenterRejectAll")
            }

            override fun onPreferenceCenterConfirmChoices() {
                // Preference Center Confirm Choices button is clicked
                Log.d(ONE_TRUST_LOG_TAG, "onPreferenceCenterConfirmChoices")
            }

            override fun onShowVendorList() {
                // Vendor List is displayed
                Log.d(ONE_TRUST_LOG_TAG, "onShowVendorList")
            }

            override fun onHideVendorList() {
                // Vendor List is dismissed
                Log.d(ONE_TRUST_LOG_TAG, "onHideVendorList")
            }

            override fun onVendorConfirmChoices() {
                // Vendor List Confirm Choices button is clicked
                Log.d(ONE_TRUST_LOG_TAG, "onVendorConfirmChoices")
            }

            override fun allSDKViewsDismissed(s: String) {
                // Tracking is re-applied after every dismissal of the consent UI, so choices made
                // in the banner or preference center take effect. A "ConsentPreferences" global
                // preference keyed "OneTrustConsent" is then written.
                applyTrackingBasedOnConsent(activity, oneTrustPublishersHeadlessSDK);

                Log.d(ONE_TRUST_LOG_TAG, "allSDKViewsDismissed: $s")
                Core.applicationCore.writeGlobalPreference(
                    "ConsentPreferences",
                    mapOf("OneTrustConsent" to "")
                )
            }

            override fun onVendorListVendorConsentChanged(vendorId: String, consentStatus: Int) {
                // Callback for any consent status change for a consent within Vendor List
                Log.d(ONE_TRUST_LOG_TAG, "onVendorListVendorConsentChanged")
            }

            override fun onVendorListVendorLegitimateInterestChanged(
                vendorId: String,
                legitInterest: Int
            ) {
                // Callback for any passive legitimate Interest status change for a consent within Vendor
                // List
                Log.d(ONE_TRUST_LOG_TAG, "onVendorListVendorLegitimateInterestChanged")
            }

            override fun onPreferenceCenterPurposeConsentChanged(
                purposeId: String,
                consentStatus: Int
            ) {
                // Callback for any consent status change for a purpose within Preference Center
                Log.d(ONE_TRUST_LOG_TAG, "onPreferenceCenterPurposeConsentChanged")
            }

            override fun onPreferenceCenterPurposeLegitimateInterestChanged(
                purposeId: String,
                legitInterest: Int
            ) {
                // Callback for any legitimate interest status change for a purpose within Preference Center
                Log.d(ONE_TRUST_LOG_TAG, "onPreferenceCenterPurposeLegitimateInterestChanged")
            }
        })
    }

    /**
     * Activate OWA tracking based on the performance cookies consent,
     * removing the Firebase tracker when there is no consent.
     */
    private fun applyTrackingBasedOnConsent(
        activity: AppCompatActivity,
        oneTrustPublishersHeadlessSDK: OTPublishersHeadlessSDK
    ) {
        // Get consent status for groupID from SDK local data and apply functionalities
        Log.d(
            ONE_TRUST_LOG_TAG,
            "statusForOneTrustCategorys  necessaryCookies (C0001) " +
                    "${oneTrustPublishersHeadlessSDK.getConsentStatusForGroupId("C0001")}"
        )
        // Group "C0002" is the performance category, as the log below labels it. Consent tracking
        // starts only when its status is exactly 1; any other status takes the no-consent path.
        val performanceConsent =
            oneTrustPublishersHeadlessSDK.getConsentStatusForGroupId("C0002")
        if (performanceConsent == 1) {
            OwaWithConsentTracking.initOwaTracking(
                activity.application,
                activity.resources.getString(R.string.owa_offer_id)
            )
        } else {
            // Without performance consent, the Firebase tracker is removed before the no-consent
            // OWA tracking starts.
            FirebaseTracker(activity.applicationContext).removeTracker()
            OwaNoConsentTracking.initOwaTracking(
                activity.resources.getString(R.string.owa_base_url),
                activity.resources.getString(R.string.owa_offer_id),
                activity
            )
        }

        // The "C0001", "C0003", "C0004" and "C0005" statuses are only logged and do not affect
        // which tracking starts.
        Log.d(
            ONE_TRUST_LOG_TAG,
            "statusForOneTrustCategorys  performanceCookies (C0002) $performanceConsent"
        )
        Log.d(
            ONE_TRUST_LOG_TAG,
            "statusForOneTrustCategorys  functionalCookies (C0003) " +
                    oneTrustPublishersHeadlessSDK.getConsentStatusForGroupId("C0003")
        )
        Log.d(
            ONE_TRUST_LOG_TAG,
            "statusForOneTrustCategorys  targetingCookies (C0004) " +
                    "${oneTrustPublishersHeadlessSDK!!.getConsentStatusForGroupId("C0004")}"
        )
        Log.d(
            ONE_TRUST_LOG_TAG,
            "statusForOneTrustCategorys  socialMediaCookies (C0005) " +
                    "${oneTrustPublishersHeadlessSDK.getConsentStatusForGroupId("C0005")}"
        )

    }
    // --------------- OneTrust  ------------

    /**
     * Display the preference center UI unless the banner still has to be shown
     */
    fun showOneTrustBanner(activity: AppCompatActivity): OTPublishersHeadlessSDK? {
        // A fresh SDK instance is built from the stored application context, while the UI is shown on
        // the activity passed in. If the banner is still pending, nothing is shown, but the
        // instance is returned anyway.
        val oneTrustPublishersHeadlessSDK = OTPublishersHeadlessSDK(appContextInit)
        if (!oneTrustPublishersHeadlessSDK.shouldShowBanner()) {
            oneTrustPublishersHeadlessSDK.showPreferenceCenterUI(activity)
        }
        return oneTrustPublishersHeadlessSDK

    }

    /**
     * Pass consent to WebView.
     *
     * @param webView web view receiving the consent script
     */

    fun passOneTrustJSConsent(webView: WebView) {
        if (::appContextInit.isInitialized) {
            // The script is fetched fresh from the SDK instead of using the cached consentPayload
            // field, which this local value shadows.
            val oneTrustPublishersHeadlessSDK = OTPublishersHeadlessSDK(appContextInit)
            val consentPayload = oneTrustPublishersHeadlessSDK.getOTConsentJSForWebView()
            Log.d(ONE_TRUST_LOG_TAG, "${consentPayload}")
            // The "javascript:" prefix is prepended and the evaluation result is ignored, since no
            // callback is given.
            webView.evaluateJavascript("javascript:" + consentPayload, null)
        }
    }

}
