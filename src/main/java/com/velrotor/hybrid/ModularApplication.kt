/*
 * Sets up process-wide startup and foreground tracking for the app. On create, the application
 * registers a process lifecycle observer and a non-exported receiver for incoming push broadcasts.
 * The observer initializes Core once with build values, starts the core loop whenever the process
 * reaches the foreground and stops it when the process goes to the background. Its returnAfterStop
 * flag links the two: a completed stop sets it, and the next start clears it and requests a
 * delayed pull to refresh.
 */
package com.velrotor.hybrid

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.StrictMode
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.velrotor.core.ApplicationBuildValues
import com.velrotor.core.Core
import com.velrotor.core.Platform
import com.velrotor.core.db.DatabaseDriverFactory
import com.velrotor.hybrid.statistics.FirebaseTracker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ModularApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // ProcessLifecycleOwner reports on the whole process, so onStart and onStop fire when the
        // app's first activity starts and its last one stops, not once per activity.
        ProcessLifecycleOwner.get().lifecycle.addObserver(ApplicationObserver(applicationContext))

        val receiver = ApplicationBroadcastReceiver()

        val filter = IntentFilter("com.velrotor.hybrid.APP_INCOMING_PUSH")
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
        ContextCompat.registerReceiver(
            applicationContext,
            receiver,
            filter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )

    }

    class ApplicationBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val title = intent.getStringExtra("push_notification_title")
            val message = intent.getStringExtra("push_notification_message")
        }

    }

    class ApplicationObserver(private val applicationContext: Context) :
        DefaultLifecycleObserver {
        companion object {
            /**
             * Fixed build values that onCreate passes to Core.initialize.
             */
            val applicationBuildValues: ApplicationBuildValues = object : ApplicationBuildValues {
                override val debugBuild = false
                override val vlPlatform = "android"
                override val vlAppId = "com.example.newsapp"
                override val vlModularAppId = "com.example.newsapp"
                override val vlAppVersion = "15.17.2.2"
            }
        }

        /**
         * Set only from the stopCoreLoop callback, so a start that comes before the loop has
         * finished stopping does not trigger a refresh.
         */
        var returnAfterStop = false

        override fun onCreate(owner: LifecycleOwner) {
            Core.initialize(
                DatabaseDriverFactory(applicationContext),
                Platform(applicationContext),
                applicationBuildValues
            )
            FirebaseTracker(applicationContext)

            // Resets the VM policy to one without any checks or penalties.
            StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().build())
        }

        override fun onStart(owner: LifecycleOwner) {
            Core.log("Application onStart runLoop started")
            Core.configurationCore.startCoreLoop()
            if (returnAfterStop) {
                returnAfterStop = false
                CoroutineScope(Dispatchers.Default).launch {
                    // The one-second wait runs on Dispatchers.Default, so onStart returns at once
                    // instead of blocking.
                    delay(1000)
                    Core.log("Application onStart pull to refresh when returning")
                    Core.applicationCore.navigateTo("Application:pullToRefresh()")
                }
            }
        }

        override fun onStop(owner: LifecycleOwner) {
            Core.configurationCore.stopCoreLoop {
                Core.log("Application onStop runLoop stopped")
                returnAfterStop = true
            }
        }


    }
}
