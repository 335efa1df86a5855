/*
 * Shows the consent banner when the module is attached and reacts to each event from the banner
 * and the preference center by closing the hosting activity's modals and writing a debug log line.
 * The banner is shown inside a coroutine on the main dispatcher. The activity field is set inside
 * that coroutine, so the listener callbacks reach the activity only if the cast of the context
 * succeeded. super.attached() runs right after the coroutine is launched and does not wait for the
 * banner to show or fail. themeProperties separately declares the theme keys the module needs.
 */
package com.velrotor.hybrid.module.oneTrust

import android.content.Context
import android.util.Log
import androidx.lifecycle.Lifecycle
import com.onetrust.otpublishers.headless.Public.OTEventListener
import com.onetrust.otpublishers.headless.Public.OTUIDisplayReason.OTUIDisplayReason
import com.velrotor.core.ApplicationCoreModuleContainerUXInterface
import com.velrotor.core.util.ThemeColor
import com.velrotor.core.util.ThemeEnum
import com.velrotor.core.util.ThemeFont
import com.velrotor.hybrid.Module
import com.velrotor.hybrid.MultiverseActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class OneTrustConsentModule(
    container: ApplicationCoreModuleContainerUXInterface,
    moduleId: String,
    context: Context,
    lifecycle: Lifecycle?
) : Module(container, moduleId, context, lifecycle) {

    /**
     * Stays null until the coroutine in attached casts the context. It also stays null if that
     * cast fails, which is why every listener callback uses a safe call on it.
     */
    private var activity: MultiverseActivity? = null

    /**
     * Maps each ThemeEnum to its key and keeps the listed order. Fourteen entries are listed: nine
     * ThemeColor values and five ThemeFont values.
     */
    override fun themeProperties(): List<String> {
        val properties: List<ThemeEnum> = listOf(
            ThemeColor.BRAND_PRIMARY,
            ThemeFont.MENU_H2,
            ThemeColor.CONTENT_ELEMENT,
            ThemeFont.MENU_BODY,
            ThemeColor.CONTENT_SECONDARY,
            ThemeColor.BRAND_SECONDARY,
            ThemeFont.BUTTON_MEDIUM,
            ThemeColor.CONTENT_ELEMENT_ACCENT,
            ThemeColor.BRAND_TERTIARY,
            ThemeColor.BRAND_ACCENT,
            ThemeFont.MENU_ITEM,
            ThemeFont.MENU_DETAIL,
            ThemeColor.CONTENT_ELEMENT_INACTIVE,
            ThemeColor.BRAND_QUATERNARY
        )
        return properties.map { it.key }
    }

    override fun attached() {
        // A new scope is created on each call. The Main dispatcher runs the cast, the banner call
        // and the listener registration on the UI thread.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                // Throws ClassCastException if the context is not a MultiverseActivity. The catch
                // below logs it, so no banner appears and activity stays null.
                activity = context as MultiverseActivity
                // Both !! assertions throw NullPointerException on a null activity or a null
                // banner result. The catch below logs that exception, so no event listener is
                // registered.
                OneTrustConsent.showOneTrustBanner(activity!!)!!
                    .addEventListener(object : OTEventListener() {
                        // Every callback in this listener does the same two things: it clears the
                        // activity's modals, then logs its own name under the tag OneTrustConsent.
                        // No argument is used except the string passed to allSDKViewsDismissed.
                        override fun onShowBanner(otuiDisplayReason: OTUIDisplayReason?) {
                            activity?.clearModals()
                            Log.d("OneTrustConsent", "onShowBanner")
                        }

                        override fun onHideBanner() {
                            activity?.clearModals()
                            Log.d("OneTrustConsent", "onHideBanner")
                        }

                        override fun onBannerClickedAcceptAll() {
                            activity?.clearModals()
                            Log.d("OneTrustConsent", "onBannerClickedAcceptAll")
                        }

                        override fun onBannerClickedRejectAll() {
                            activity?.clearModals()
                            Log.d("OneTrustConsent", "onBannerClickedRejectAll")
                        }

                        override fun onShowPreferenceCenter(otuiDisplayReason: OTUIDisplayReason?) {
                            activity?.clearModals()
                            Log.d("OneTrustConsent", "onShowPreferenceCenter")
                        }

                        override fun onHidePreferenceCenter() {
                            activity?.clearModals()
                            Log.d("OneTrustConsent", "onHidePreferenceCenter")
                        }

                        override fun onPreferenceCenterAcceptAll() {
                            activity?.clearModals()
                            Log.d("OneTrustConsent", "onPreferenceCenterAcceptAll")
                        }

                        override fun onPreferenceCenterRejectAll() {
                            activity?.clearModals()
                            Log.d("OneTrustConsent", "onPreferenceCenterRejectAll")
                        }

                        override fun onPreferenceCenterConfirmChoices() {
                            activity?.clearModals()
                            Log.d("OneTrustConsent", "onPreferenceCenterConfirmChoices")
                        }

                        override fun onShowVendorList() {
                            activity?.clearModals()
                            Log.d("OneTrustConsent", "onShowVendorList")
                        }

                        override fun onHideVendorList() {
                            activity?.clearModals()
                            Log.d("OneTrustConsent", "onHideVendorList")
                        }

                        override fun onVendorConfirmChoices() {
                            activity?.clearModals()
                            Log.d("OneTrustConsent", "onVendorConfirmChoices")
                        }

                        // This is the only callback whose argument goes into the log message. For
                        // example, s = "x" logs "allSDKViewsDismissed: x".
                        override fun allSDKViewsDismissed(s: String) {
                            activity?.clearModals()
                            Log.d("OneTrustConsent", "allSDKViewsDismissed: $s")
                        }

                        // vendorId and consentStatus are neither logged nor forwarded. A consent
                        // toggle therefore only clears the modals, like every other event.
                        override fun onVendorListVendorConsentChanged(vendorId: String, consentStatus: Int) {
                            activity?.clearModals()
                            Log.d("OneTrustConsent", "onVendorListVendorConsentChanged")
                        }

                        override fun onVendorListVendorLegitimateInterestChanged(vendorId: String, legitInterest: Int) {
                            activity?.clearModals()
                            Log.d("OneTrustConsent", "onVendorListVendorLegitimateInterestChanged")
                        }

                        override fun onPreferenceCenterPurposeConsentChanged(purposeId: String, consentStatus: Int) {
                            activity?.clearModals()
                            Log.d("OneTrustConsent", "onPreferenceCenterPurposeConsentChanged")
                        }

                        override fun onPreferenceCenterPurposeLegitimateInterestChanged(
                            purposeId: String,
                            legitInterest: Int
                        ) {
                            activity?.clearModals()
                            Log.d(
                                "OneTrustConsent",
                                "onPreferenceCenterPurposeLegitimateInterestChanged"
                            )
                        }
                    })
            } catch (e: Exception) {
                // Failures while showing the banner are logged
                Log.e("OneTrustConsent", "Failed to show consent banner", e)
            }
        }
        // Called synchronously after launch, so the base class's attach logic runs whether or not
        // the banner later appears.
        super.attached()
    }

}
