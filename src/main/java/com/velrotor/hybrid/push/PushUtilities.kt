/*
 * Asks for the Android 13 notification permission from an activity and turns the answer into push
 * registration. When the permission is granted, it fetches the Firebase token and passes it to
 * VLFirebaseMessagingService.updateToken. When the permission is refused, or a rationale is due,
 * it calls unregisterPush instead. askNotificationPermission either acts at once or launches the
 * request, and the request's callback does the same work.
 */
package com.velrotor.hybrid.push

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.messaging.FirebaseMessaging
import com.velrotor.core.Core

class PushUtilities(val context: Context) {
    /**
     * registerForActivityResult must be called before the activity is started, so this object has
     * to be built early, such as in onCreate. The context must be an AppCompatActivity, or the
     * cast throws.
     */
    private val requestPermissionLauncher = (context as AppCompatActivity).registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted: Boolean ->
        if (isGranted) {
            initPush()
        } else {
            val service = VLFirebaseMessagingService()
            service.unregisterPush()
        }
    }

    private fun initPush() {
        FirebaseMessaging.getInstance().token
            .addOnCompleteListener(OnCompleteListener { task ->
                if (task.isSuccessful) {
                    // Get new token
                    val token = task.result

                    Core.log("PushTesting - Token: $token")
                    val service = VLFirebaseMessagingService()
                    service.updateToken(token)
                } else {
                    Core.log("PushTesting - Fetching FCM registration token failed - ${task.exception}")
                }
            })
    }

    fun askNotificationPermission() {
        // Below API 33 this does nothing, and no token is fetched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                // Fetch and register token
                initPush()
            } else if ((context as AppCompatActivity).shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                // Unregister
                val service = VLFirebaseMessagingService()
                service.unregisterPush()
            } else {
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

}
