/*
 * On a first start, waits for the WebView showing onboarding.html and hands its client the close
 * link. It then checks that the tab bar appears and that the E-paper tab leads to the kiosk.
 */
package com.velrotor.hybrid

import android.webkit.WebView
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = ModularApplication::class, shadows = [LoadingWebView::class])
class OnboardingTest {

    @Test
    fun aFirstStartShowsTheOnboardingWhoseCloseLinkLeadsToTheFirstScreen() {
        val multiverse = AppHost.launch(returning = false)
        val root = multiverse.window.decorView
        var web: WebView? = null
        // The url check keeps any other WebView in the tree from matching; url may be null before
        // a page loads.
        assertTrue(AppHost.runUntil(40) { web = AppHost.find(root) { it is WebView && it.isShown && it.url?.endsWith("/onboarding.html") == true } as WebView?; web != null })

        // "Start reading" links to newsapp://close.
        shadowOf(web!!).webViewClient.onPageStarted(web, "newsapp://close", null)
        // The call above runs on the client directly, so the screen change is polled afterwards
        // rather than expected at once.
        assertTrue(AppHost.runUntil(20) { AppHost.visibleTexts(root).containsAll(listOf("E-paper", "News")) })
        AppHost.click(root, "E-paper")
        assertTrue(AppHost.runUntil(20) { AppHost.visibleTexts(root).containsAll(listOf("Morning Post", "Kiosk", "Profile")) })
    }
}
