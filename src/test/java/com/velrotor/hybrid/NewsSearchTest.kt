/*
 * Opens News and waits for two articles, then searches the Articles tab for "bridge". It checks
 * that only the matching title stays on screen.
 */
package com.velrotor.hybrid

import android.graphics.Rect
import androidx.appcompat.widget.SearchView
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = ModularApplication::class)
class NewsSearchTest {

    @Test
    fun theNewsFeedShowsTheArticlesAndTheArticleSearchItsHit() {
        val multiverse = AppHost.launch()
        val root = multiverse.window.decorView
        val texts = { AppHost.visibleTexts(root) }
        assertTrue(AppHost.showsFirstScreen(multiverse))
        AppHost.click(root, "News")
        // Both titles must show first, so the harbour title's later absence comes from the search
        // and not from a feed still loading.
        assertTrue(AppHost.runUntil(30) { texts().containsAll(listOf("Harbour opens after two years of building", "The council votes on the new bridge")) })

        AppHost.click(root, "Search")
        assertTrue(AppHost.runUntil(20) { "Articles" in texts() })
        AppHost.click(root, "Articles")
        var box: SearchView? = null
        // The box is searched anew on each poll, because it appears only after Articles is chosen;
        // off-screen search views are skipped by the visible-rect check.
        assertTrue(AppHost.runUntil(20) { box = AppHost.find(root) { it is SearchView && it.isShown && it.getGlobalVisibleRect(Rect()) } as SearchView?; box != null })
        box!!.isIconified = false
        box!!.setQuery("bridge", true)
        // Both conditions are checked in one poll, so the wait ends only when the match is shown
        // and the other article has left.
        assertTrue(AppHost.runUntil(20) { "The council votes on the new bridge" in texts() && "Harbour opens after two years of building" !in texts() })
    }
}
