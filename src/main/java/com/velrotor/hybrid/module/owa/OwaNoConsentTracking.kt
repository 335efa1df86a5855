/*
 * Sets up two IOMB measurement sessions, one from IOMBSetup and one from IOMBATSetup, for a base
 * URL and offer identifier. It then sends view events through the IOMBAT session. initOwaTracking
 * reads debug mode from a resource and routes every library log line to Logcat and to
 * logListeners. Both sessions are created asynchronously. isTrackingInit becomes true only when
 * the IOMBAT session is delivered, and trackCustomEvent checks that flag before it touches the
 * lateinit session.
 */
package com.velrotor.hybrid.module.owa

import android.content.Context
import android.util.Log
import android.webkit.WebView
import com.velrotor.hybrid.R
import de.infonline.lib.iomb.IOLDebug
import de.infonline.lib.iomb.IOLViewEvent
import de.infonline.lib.iomb.IOMB
import de.infonline.lib.iomb.measurements.Measurement
import de.infonline.lib.iomb.measurements.iomb.IOMBSetup
import de.infonline.lib.iomb.measurements.iombat.IOMBATSetup

object OwaNoConsentTracking {

    /**
     * Assigned only in the IOMBATSetup subscribe callback. Reading it before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var IOMB_AT_SESSION: Measurement

    /**
     * Assigned only in the IOMBSetup subscribe callback.
     */
    lateinit var IOMB_SESSION: Measurement

    private const val OWA_TRACKING_LOG_TAG = "OwaNoConsentTracking"

    /**
     * Extra receivers for each library log line, called after the line is written to Logcat.
     */
    val logListeners = mutableListOf<(priority: Int, tag: String, msg: String?, tr: Throwable?) -> Unit>()

    var isTrackingInit = false

    fun initOwaTracking(
        baseUrl : String,
        offerIdentifier : String,
        context : Context
    ) {
        // An empty base URL or offer identifier makes the call do nothing. A call after the IOMBAT
        // session has arrived also does nothing.
        if (offerIdentifier.isNotEmpty() && baseUrl.isNotEmpty() && !isTrackingInit) {
            val debugMode = context.resources.getBoolean(R.bool.owa_debug_mode)
            IOLDebug.setDebugMode(debugMode)
            IOLDebug.setLogListener { priority, tag, msg, tr ->
                Log.println(priority, tag, if (tr == null) msg.toString() else "$msg\n${Log.getStackTraceString(tr)}")
                // Iterates over a copy, so a listener that adds or removes listeners during
                // dispatch does not break the loop.
                logListeners.toList().forEach {
                    it(priority, tag, msg, tr)
                }
            }

            IOMB.create(IOMBSetup(baseUrl, offerIdentifier)).subscribe {
                IOMB_SESSION = it
            }
            IOMB.create(IOMBATSetup(baseUrl, offerIdentifier)).subscribe {
                IOMB_AT_SESSION = it
                // Set once the session that trackCustomEvent uses is there. Until then,
                // trackCustomEvent just logs that tracking is not initialised.
                isTrackingInit = true
            }

            // allows debugging of connected webviews, elements, sources etc. in debug mode
            if (debugMode) {
                // This switch is process-wide and applies to every WebView in the app.
                WebView.setWebContentsDebuggingEnabled(true)
            }
        }
    }

    fun trackCustomEvent(data : MutableMap<String, String>) {
        if (isTrackingInit) {
            // Logs an Appeared view event with a fixed category path and an empty comment. The
            // caller's map is passed through as the event data.
            IOMB_AT_SESSION.logEvent(
                IOLViewEvent(
                    IOLViewEvent.IOLViewEventType.Appeared,
                    "RedCont/Nachrichten/Nachrichtenueberblick/epaper",
                    "",
                    data
                )
            )
        } else {
            Log.d(OWA_TRACKING_LOG_TAG, "OWA tracking is not init.")
        }
    }

}
