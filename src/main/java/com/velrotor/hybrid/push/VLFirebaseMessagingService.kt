/*
 * Receives Firebase data messages and token changes. Each message with a non-empty "message" field
 * becomes a NotificationData. That data is shown as a system notification, queued as a toast when
 * the app is in the foreground, and appended to a JSON file. handleAllUnhandledNotifications later
 * moves the stored entries into history. A new token is compared with the one saved in
 * preferences; then the old token is unregistered and the new one is saved and registered through
 * Core.
 */
package com.velrotor.hybrid.push

import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.velrotor.core.Core
import com.velrotor.core.DateHelper
import com.velrotor.core.NotificationCore
import com.velrotor.core.NotificationCore.NotificationData
import com.velrotor.hybrid.R
import com.velrotor.hybrid.SplashActivity
import java.io.File
import java.io.FileInputStream
import java.io.PrintWriter
import org.json.JSONArray
import org.json.JSONObject

class VLFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Key for the last registered token in the preferences file named by appPreferencesKey;
     * onNewToken compares new tokens against it.
     */
    private val appRegistrationIdKey: String = "registration_id"
    private val appPreferencesKey: String = "reader_preferences"

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d("PushTesting", "From: " + remoteMessage.from)

        // Check if message contains a data payload.
        if (remoteMessage.data.isNotEmpty()) {
            Log.i("PushTesting", "Message data payload: " + remoteMessage.data)
            val title = remoteMessage.data["title"]
            val notificationBody = remoteMessage.data["message"]
            val imageUrl = remoteMessage.data["image_url"]
            val url = remoteMessage.data["url"]
            val notificationHighestVersion = remoteMessage.data["highest_version"]

            // A missing or empty message field drops the push entirely: no notification, no toast
            // and no stored entry.
            if (notificationBody == null || notificationBody.isEmpty()) {
                Log.i("PushTesting", "Message is empty or null")
                return
            }

            // The timestamp is the sender's sentTime, turned into a local date-time string by
            // DateHelper; image_url and url may be null.
            val notificationData = NotificationCore.NotificationData(
                DateHelper(remoteMessage.sentTime).localDateTime.toString(), notificationBody, imageUrl, url
            )

            Log.i("PushTesting", "Message not empty or null: $notificationBody")

            sendNotification(notificationData)

            // The system notification is posted in both cases. Only the toast depends on this
            // check, and the entry is stored either way.
            if (isAppOnForeground(applicationContext)) {
                Log.i("PushTesting", "App in foreground")

                Core.toastCore.addToastToQueue(notificationData.toToast())
            } else {
                Log.i("PushTesting", "App in background")
            }

            BackgroundNotificationHandler.addNotificationToUnhandledList(notificationData, applicationContext)
        }
    }

    /**
     * Returns true only if a running process has this app's package name and foreground
     * importance; a null process list counts as background.
     */
    private fun isAppOnForeground(context: Context): Boolean {
        val activityManager = context.getSystemService(ACTIVITY_SERVICE) as ActivityManager
        val appProcesses = activityManager.runningAppProcesses ?: return false
        val packageName = context.packageName
        for (appProcess in appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName == packageName) {
                return true
            }
        }
        return false
    }

    /**
     * Example: if the stored token is A and the new one is B, A is unregistered, then B is saved
     * and registered. An empty stored token skips the unregister. If the stored token is B and the
     * new one is B, the method returns without any request.
     */
    override fun onNewToken(token: String) {
        val sharedPreferences =
            applicationContext.getSharedPreferences(appPreferencesKey, Context.MODE_PRIVATE)
        val preferenceToken = sharedPreferences.getString(appRegistrationIdKey, "")

        if (preferenceToken.equals(token, ignoreCase = false)) {
            Log.i("PushTesting", "Token already registered $token = $preferenceToken")
            return
        } else if (!preferenceToken.isNullOrEmpty()) {
            // Unregister the current/old token
            Core.notificationCore.requestAppUnregistration(preferenceToken)
        }

        sharedPreferences.edit().putString(appRegistrationIdKey, token).apply()

        Core.applicationBuild.appToken = token
        Core.notificationCore.requestAppRegistration(token)
    }

    override fun onDeletedMessages() {
        Log.d("PushTesting", "onDeletedMessages")
    }

    private fun sendNotification(notificationData: NotificationCore.NotificationData) {
        Log.i("PushTesting", "sendNotification: ${notificationData.title}")

        val intent = Intent(this, SplashActivity::class.java)
        intent.action = PUSH_NOTIFICATION_CLICK_ACTION
        intent.putExtra(PUSH_NOTIFICATION_TITLE, notificationData.title)
        intent.putExtra(PUSH_NOTIFICATION_MESSAGE, notificationData.body)
        intent.putExtra(PUSH_NOTIFICATION_URL, notificationData.url)
        intent.putExtra(IS_STARTED_FROM_NOTIFICATION, true)
        // NEW_TASK is needed to start an activity from a service context, and CLEAR_TASK makes the
        // splash screen the root of a fresh task.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        // The request code comes from the current time cut to an Int, so successive notifications
        // usually get different codes and don't overwrite each other's extras through
        // FLAG_UPDATE_CURRENT.
        val pendingIntent = PendingIntent.getActivity(
            this,
            System.currentTimeMillis().toInt(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val channelId = "fcm_default_channel"
        // Auto-cancel is off, so the notification stays in the shade after it is tapped.
        val notificationBuilder =
            NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_stat_logo)
                .setContentTitle(notificationData.title)
                .setContentText(notificationData.body)
                .setAutoCancel(false)
                .setContentIntent(pendingIntent)

        val notificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        // Since android Oreo notification channel is needed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The channel name comes from this message's title; creating a channel whose id
                // already exists does not add a second channel.
                val channel = NotificationChannel(
                    channelId,
                    notificationData.title,
                    NotificationManager.IMPORTANCE_DEFAULT
                )
                notificationManager.createNotificationChannel(channel)
            }

        // Every notification uses the same id, so a new push replaces the one already shown
        // instead of stacking.
        notificationManager.notify(GOOGLE_CLOUD_NOTIFICATION_ID, notificationBuilder.build())
    }

    /**
     * Unlike onNewToken, this neither checks nor saves the preference token, and it does not
     * unregister a previous token.
     */
    fun updateToken(token: String) {
        Core.applicationBuild.appToken = token
        Core.notificationCore.requestAppRegistration(token)
    }
    fun unregisterPush() {
        Core.notificationCore.requestAppUnregistration(Core.applicationBuild.appToken)
    }

    companion object {
        // Intent action for capture notification intents in SplashActivity
        const val PUSH_NOTIFICATION_CLICK_ACTION: String =
            "com.velrotor.hybrid.APP_NOTIFICATION_CLICKED"

        const val PUSH_NOTIFICATION_TITLE: String = "push_notification_title"
        const val PUSH_NOTIFICATION_MESSAGE: String = "push_notification_message"
        const val PUSH_NOTIFICATION_IMAGE: String = "push_notification_image"
        const val PUSH_NOTIFICATION_URL: String = "push_notification_url"
        const val IS_STARTED_FROM_NOTIFICATION: String = "is_started_from_notification"
        const val GOOGLE_CLOUD_NOTIFICATION_ID = 1337
    }

    /**
     * Keeps notifications from onMessageReceived in a JSON array file in the app's external files
     * directory until handleAllUnhandledNotifications moves them into history.
     */
    class BackgroundNotificationHandler {
        companion object {
            private const val FILE_PATH = "unhandledNotifications/notifications.json"

            /**
             * A missing file gives an empty list, and so does any read or parse exception. In that
             * case the next add rewrites the file with only the new entry.
             */
            private fun getUnhandledNotifications(context: Context): MutableList<NotificationData> {
                try {
                    val file = File(context.getExternalFilesDir(null), FILE_PATH)

                    var decoded: MutableList<NotificationData> = mutableListOf()
                    if (file.exists()) {
                        val input = FileInputStream(file)
                        val value = input.use { it.readBytes().toString(Charsets.UTF_8) }
                        val array = JSONArray(value)

                        decoded = mutableListOf()
                        for (index in 0 until array.length()) {
                            val item = array.getJSONObject(index)
                            @Suppress("UNCHECKED_CAST")
                            decoded.add(NotificationData(item.toMap() as Map<String, String?>))
                        }
                    }

                    return decoded
                } catch (_: Exception) {
                    return mutableListOf()
                }
            }

            /**
             * The existing entries are read before PrintWriter opens the file, because opening it
             * truncates the contents. mkdirs and createNewFile do nothing when the directory and
             * file already exist.
             */
            fun addNotificationToUnhandledList(notificationData: NotificationData, context: Context) {
                val file = File(context.getExternalFilesDir(null), FILE_PATH)
                val decoded = getUnhandledNotifications(context)
                decoded.add(notificationData)
                val json = JSONArray(decoded.map { it.toMap() })
                file.parentFile!!.mkdirs()
                file.createNewFile()
                PrintWriter(file).use { pw -> pw.write(json.toString()) }
            }

            fun handleAllUnhandledNotifications(context: Context) {
                val notifications = getUnhandledNotifications(context)
                // Nothing is written when the list is empty, which includes when the file could
                // not be read.
                if (notifications.any()) {
                    Core.notificationCore.addNotificationsToHistory(notifications)

                    // The file is reset to an empty array instead of being deleted, so the next
                    // read parses it to an empty list.
                    val json = JSONArray(emptyList<JSONObject>())
                    val file = File(context.getExternalFilesDir(null), FILE_PATH)
                    file.parentFile!!.mkdirs()
                    file.createNewFile()
                    PrintWriter(file).use { pw -> pw.write(json.toString()) }
                }
            }
        }
    }
}
