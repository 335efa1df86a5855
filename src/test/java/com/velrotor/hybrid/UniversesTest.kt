/*
 * Switches universes through the bottom bar, reading the topmost universe from the start of the
 * stack's debug dump and the fragment from fragment_container_view. It then checks that leaving
 * News and coming back before its container opens gives a new container that displays. Last, it
 * opens the login container as an overlay through a navigation string, starts the resulting
 * OverlayActivity by hand, and checks that back finishes it, leaving one universe and the kiosk
 * shown again.
 */
package com.velrotor.hybrid

import com.velrotor.core.Core
import com.velrotor.hybrid.container.article.ArticleContainerFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = ModularApplication::class)
class UniversesTest {

    @Test
    fun bottomBarSwitchesUniversesAndBackFromAnOverlayShowsTheKioskAgain() {
        val multiverse = AppHost.launch()
        val texts = { AppHost.visibleTexts(multiverse.window.decorView) }
        // A tab tapped as soon as the bar shows, without waiting for the kiosk's first page.
        assertTrue(AppHost.runUntil(40) { texts().containsAll(listOf("Kiosk", "News", "Search", "Library", "Profile")) })
        // The dump begins with the topmost universe after "At Top Universe: ", so a prefix match
        // tells which universe is on top.
        val top = { universe: String -> Core.applicationCore.debugDumpUniverseStack().startsWith("At Top Universe: $universe") }
        val shown = { multiverse.supportFragmentManager.findFragmentById(R.id.fragment_container_view) }
        AppHost.click(multiverse.window.decorView, "News")
        assertTrue(AppHost.runUntil(20) { top("News") && shown() is ArticleContainerFragment })
        assertTrue(texts().containsAll(listOf("Kiosk", "News", "Profile")))

        // Kiosk and, before its container has opened, News again: News's new container opens.
        val news = shown()
        // The container kept in news lets the check below require a different instance, not the
        // first one reused.
        AppHost.click(multiverse.window.decorView, "Kiosk")
        assertTrue(AppHost.runUntil(5) { top("Kiosk") })
        AppHost.click(multiverse.window.decorView, "News")
        assertTrue(AppHost.runUntil(20) { top("News") && (shown() as? ArticleContainerFragment)?.takeIf { it !== news }?.isDisplaying() == true })

        AppHost.click(multiverse.window.decorView, "Kiosk")
        val kiosk = AppHost.runUntil(20) { "Morning Post" in texts() }
        // On failure the message carries the stack dump, the shown fragment and the visible texts,
        // showing where navigation stopped.
        assertTrue("${Core.applicationCore.debugDumpUniverseStack()}${shown()} ${texts()}", kiosk)
        Core.applicationCore.navigateTo("Viewer:container(containerId=LoginContainer,animation=up)")
        // The condition never holds; this only lets time pass so the overlay's start intent is
        // recorded.
        AppHost.runUntil(2) { false }
        // nextStartedActivity takes the intent off Robolectric's queue of started activities.
        val overlay = AppHost.start(OverlayActivity::class.java, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        // The overlay brings the stack to two universes; back must bring it to one.
        assertTrue(AppHost.runUntil(20) { Core.applicationCore.universeStackCount() == 2 && AppHost.visibleTexts(overlay.window.decorView).isNotEmpty() })

        overlay.onBackPressedDispatcher.onBackPressed()
        assertTrue(AppHost.runUntil(20) { overlay.isFinishing && "Morning Post" in texts() })
        assertEquals(1, Core.applicationCore.universeStackCount())
    }
}
