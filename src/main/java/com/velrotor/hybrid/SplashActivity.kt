/*
 * Splash screen that, on creation, locks phones to portrait and starts OWA tracking from string
 * resources. On every resume it empties the core universe stack, clears clearable notifications
 * and launches MultiverseActivity. When the launch intent flags a notification start, the
 * notification URL and a dedicated action are forwarded along with that flag.
 */
package com.velrotor.hybrid

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.velrotor.core.Core
import com.velrotor.hybrid.module.owa.OwaNoConsentTracking

class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!ScreenUtility.isTablet()) { //force portrait on phones
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        OwaNoConsentTracking.initOwaTracking(
            resources.getString(R.string.owa_base_url),
            resources.getString(R.string.owa_offer_id),
            this
        )
        Core.log("Application SplashActivity onCreate")
    }

    override fun onResume() {
        super.onResume()
        Core.log("Application SplashActivity onResume")
        // Runs on every resume, not only the first, so each return to this screen empties the
        // stack before MultiverseActivity is started again.
        Core.applicationCore.emptyUniverseStack()

        // Check if the Activity was started from a Push Notification
        intent.let { intent -> handleNotificationClickIntent(intent) }
    }

    private fun handleNotificationClickIntent(intent: Intent) {
        // Clear all clearable Notifications when the app is opened
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).apply {
            // Only clearable notifications are cancelled, by tag and ID; non-clearable ones stay
            // in the shade.
            activeNotifications.forEach {
                if (it.isClearable()) {
                    cancel(it.tag, it.id)
                }
            }
        }
        // Start the Multiverse Activity
        startMultiverse()
    }


    private fun startMultiverse() {
        val mainIntent = Intent(this, MultiverseActivity::class.java)
        // Reads the activity's own launch intent. Extras are copied only when the boolean is true,
        // a missing key reads as false, and a missing URL is forwarded as null.
        intent.extras?.let {
            if (it.getBoolean("is_started_from_notification")) {
                mainIntent.putExtra("is_started_from_notification", true)
                mainIntent.putExtra("push_notification_url", intent.extras?.getString("push_notification_url"))
                mainIntent.action = "com.velrotor.hybrid.APP_NOTIFICATION_CLICKED"
            }
        }
        // REORDER_TO_FRONT brings an existing MultiverseActivity instance forward instead of
        // stacking a new one.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        startActivity(mainIntent)
    }
}
