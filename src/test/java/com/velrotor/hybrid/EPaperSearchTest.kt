/*
 * Searches the e-paper for a word found on one page of an issue and taps the hit. It checks that
 * an OverlayActivity is started with LoginContainer.PublicationKey set to that issue.
 */
package com.velrotor.hybrid

import android.graphics.Rect
import androidx.appcompat.widget.SearchView
import com.velrotor.core.Core
import com.velrotor.hybrid.module.frontpage.FrontpageItemModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = ModularApplication::class)
class EPaperSearchTest {

    @Test
    fun anEPaperHitOpensTheLicenceCheckForItsIssue() {
        val multiverse = AppHost.launch()
        val root = multiverse.window.decorView
        assertTrue(AppHost.showsFirstScreen(multiverse))
        AppHost.click(root, "Search")
        var box: SearchView? = null
        // getGlobalVisibleRect returns false for a view with no part on screen, so a SearchView
        // laid out off screen is skipped.
        assertTrue(AppHost.runUntil(20) { box = AppHost.find(root) { it is SearchView && it.isShown && it.getGlobalVisibleRect(Rect()) } as SearchView?; box != null })
        // Setting isIconified to false expands the collapsed view; setQuery with true also submits
        // the query, which starts the search.
        box!!.isIconified = false
        // Only page 2 of demo/1002 holds the word.
        box!!.setQuery("strike", true)
        var hit: FrontpageItemModule? = null
        // The hit is polled because results come in after the submit; the first shown
        // FrontpageItemModule is taken.
        assertTrue(AppHost.runUntil(20) { hit = AppHost.find(root) { it is FrontpageItemModule && it.isShown } as FrontpageItemModule?; hit != null })

        hit!!.performClick()
        // The licence check's stand-in refuses the issue, which opens the LoginContainer for it.
        assertTrue(AppHost.runUntil(20) { AppHost.started(OverlayActivity::class.java) != null })
        assertEquals("demo/1002", Core.configurationCore.valueAtPath("LoginContainer.PublicationKey"))
    }
}
