/*
 * Opens the help page from the profile screen, starts the web overlay from the intent that tap
 * produced, and checks through Robolectric's shadow which page its WebView was asked to load. It
 * then waits for the bar's close button and checks that clicking it finishes the activity.
 */
package com.velrotor.hybrid

import android.view.View
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = ModularApplication::class)
class WebOverlayTest {

    @Test
    fun anInAppPageShowsUnderItsViewersBarWhoseCloseEndsIt() {
        val multiverse = AppHost.launch()
        val root = multiverse.window.decorView
        assertTrue(AppHost.showsFirstScreen(multiverse))
        AppHost.click(root, "Profile")
        assertTrue(AppHost.runUntil(20) { "Help" in AppHost.visibleTexts(root) })
        AppHost.click(root, "Help")
        // The condition never holds; this only lets time pass so the intent is recorded.
        AppHost.runUntil(2) { false }

        val web = AppHost.start(WebOverlayActivity::class.java, AppHost.started(WebOverlayActivity::class.java)!!)
        // Robolectric's WebView renders nothing; its shadow records the last URL it was asked to
        // load.
        assertEquals("https://www.publisher.example/help.html", shadowOf(web.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
        // The viewer's bar holds its one navigation, "Close", as the cross icon.
        val close = { web.findViewById<View>(R.id.actionbar_righthand_item_button) }
        assertTrue(AppHost.runUntil(20) { close()?.isShown == true })
        close()!!.performClick()
        assertTrue(AppHost.runUntil(10) { web.isFinishing })
    }
}
