/*
 * Initialises the OEWA session of the IOLSession library once for an offer identifier, with debug
 * mode off and privacy setting LIN. It then logs view events through that session and sends each
 * one right away. isTrackingInit becomes true only if the session reports a non-empty consent
 * value after starting. Without that consent, trackCustomEvent only writes a debug line, and a
 * later initOwaTracking call runs the whole setup again.
 */
package com.velrotor.hybrid.module.owa

import android.app.Application
import android.util.Log
import de.infonline.lib.IOLSession
import de.infonline.lib.IOLSessionPrivacySetting
import de.infonline.lib.IOLSessionType
import de.infonline.lib.IOLViewEvent

object OwaWithConsentTracking {

    private const val OWA_TRACKING_LOG_TAG = "OwaWithConsentTracking"

    private var isTrackingInit = false

    fun initOwaTracking(application: Application, offerIdentifier : String) {
        if (offerIdentifier.isNotEmpty() && !isTrackingInit) {
            IOLSession.init(application)

            // disable debugging
            IOLSession.setDebugModeEnabled(false)

            // Initial configuration of OEWA session settings
            IOLSession.getSessionForType(IOLSessionType.OEWA)
                .initIOLSession(
                    application,
                    offerIdentifier,
                    false,
                    IOLSessionPrivacySetting.LIN
                )

            IOLSession.getSessionForType(IOLSessionType.OEWA).startSession()
            // A null or empty consent leaves the flag false, so the guard above lets the next call
            // repeat init and start.
            isTrackingInit = !IOLSession.getSessionForType(IOLSessionType.OEWA).consent.isNullOrEmpty()
        }
    }

    fun trackCustomEvent(data : MutableMap<String, String>) {
        if (isTrackingInit) {
            val event = IOLViewEvent(
                IOLViewEvent.IOLViewEventType.Appeared,
                "RedCont/Nachrichten/Nachrichtenueberblick/epaper",
                "",
                data
            )
            IOLSession.getSessionForType(IOLSessionType.OEWA).logEvent(event)
            // Sends the queued events immediately after each logEvent call.
            IOLSession.getSessionForType(IOLSessionType.OEWA).sendLoggedEvents()
        } else {
            Log.d(OWA_TRACKING_LOG_TAG, "OWA tracking is not init.")
        }
    }

}
