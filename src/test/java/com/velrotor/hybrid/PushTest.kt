/*
 * Hands a push message with an article path to the messaging service and takes the single
 * notification it posts. Its content intent is replayed through SplashActivity and then
 * MultiverseActivity, as a tap would. The test passes once an ArticleContentActivity is started
 * with article key a1.
 */
package com.velrotor.hybrid

import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import com.velrotor.hybrid.articlecontentview.ArticleContentActivity
import com.velrotor.hybrid.push.VLFirebaseMessagingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = ModularApplication::class)
class PushTest {

    @Test
    fun tappingAPushMessageWithADeepLinkOpensThatArticle() {
        val multiverse = AppHost.launch()
        assertTrue(AppHost.showsFirstScreen(multiverse))
        val app = RuntimeEnvironment.getApplication()
        // The host hands the message to the app's service, as Firebase does.
        Robolectric.setupService(VLFirebaseMessagingService::class.java).onMessageReceived(RemoteMessage(Bundle().apply {
            putString("title", "Morning Post")
            putString("message", "The harbour opens")
            putString("url", "Viewer:article(articleKey=a1)")
        }))
        // single fails if the service posted no notification or more than one.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()

        // savedIntent is the intent the PendingIntent was built from, and the splash's next
        // started intent carries the launch on to MultiverseActivity.
        val splash = AppHost.start(SplashActivity::class.java, shadowOf(notification.contentIntent).savedIntent)
        AppHost.start(MultiverseActivity::class.java, shadowOf(splash).nextStartedActivity)
        var article: Intent? = null
        // nextStartedActivity removes the intent it returns, so an article intent found on one
        // poll is kept in article rather than lost when a later poll returns another intent or
        // null.
        assertTrue(AppHost.runUntil(30) { article = shadowOf(app).nextStartedActivity?.takeIf { it.component?.className == ArticleContentActivity::class.java.name } ?: article; article != null })
        assertEquals("a1", article!!.getStringExtra("articleKey"))
    }
}
