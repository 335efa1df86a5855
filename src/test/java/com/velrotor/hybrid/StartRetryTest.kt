/*
 * Starts the app with no server, waits for the loading screen's failure message with its OK
 * button, then starts StandInServer and taps OK. The retry must bring up the kiosk with both
 * issues and then an archive listing dated entries.
 */
package com.velrotor.hybrid

import android.widget.TextView
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
@Config(application = ModularApplication::class)
class StartRetryTest {

    @Test
    fun failedStartShowsItsMessageAndARetryLoadsTheKioskAndItsArchive() {
        // With the server off the first start fails, which puts the message and OK on screen.
        val multiverse = AppHost.launch(server = false)
        val root = multiverse.window.decorView
        val texts = { AppHost.visibleTexts(root) }
        val message = { multiverse.findViewById<TextView>(R.id.loading_screen_text)!! }
        assertTrue(AppHost.runUntil(40) { message().isShown && message().text.isNotBlank() && "OK" in texts() })

        StandInServer.start()
        AppHost.click(root, "OK")
        // The covers arrive after the failed request: each issue shows once its cover has loaded.
        assertTrue(AppHost.runUntil(40) { texts().containsAll(listOf("Morning Post", "Evening Gazette")) })
        assertTrue(AppHost.showsFirstScreen(multiverse))

        AppHost.click(root, "Archive")
        // The pattern wants two digits, a dot, two digits, a dot and four digits, as a dated
        // archive entry shows.
        assertTrue(AppHost.runUntil(20) { texts().any { Regex("\\d\\d\\.\\d\\d\\.\\d{4}").containsMatchIn(it) } && texts().size > 12 })
    }
}
