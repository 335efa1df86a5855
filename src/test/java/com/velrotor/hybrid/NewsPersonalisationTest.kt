package com.velrotor.hybrid

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = ModularApplication::class)
class NewsPersonalisationTest {

    @Test
    fun myFeedOrdersTheFrontPagesFeedUnderTheHint() {
        val multiverse = AppHost.launch()
        val root = multiverse.window.decorView
        val module = { id: String -> AppHost.find(root) { it is Module && it.moduleId == id && it.isShown } }
        assertTrue(AppHost.showsFirstScreen(multiverse))
        AppHost.click(root, "News")
        var items: RecyclerView? = null
        assertTrue(AppHost.runUntil(20) { items = module("NewsTopBar")?.let { bar -> AppHost.find(bar) { it is RecyclerView } } as RecyclerView?; items?.childCount == 2 })
        // Front and My feed stand side by side in the list, each as wide as its button. The list's
        // own places are read: the universe may still be sliding in, off the screen.
        val places = (0..1).map { Rect().also { place -> items!!.getChildAt(it).getHitRect(place) } }
        assertTrue(places[0].width() > 0 && places[1].left >= places[0].right)

        // My feed takes one choice per term, then Front shows the front page again.
        val choose = { choices: Map<String, String> ->
            items!!.getChildAt(1).findViewById<View>(R.id.actionbar_righthand_item_button)!!.performClick()
            assertTrue(AppHost.runUntil(20) { module("NewsPreferenceSport") != null })
            choices.forEach { (term, choice) -> AppHost.click(module("NewsPreference$term")!!, choice) }
            AppHost.runUntil(2) { false }
            items!!.getChildAt(0).findViewById<View>(R.id.actionbar_righthand_item_button)!!.performClick()
        }
        choose(mapOf("Sport" to "More"))

        val page = { AppHost.find(root) { it.id == R.id.modules_recycler_view && it.isShown } as RecyclerView? }
        assertTrue(AppHost.runUntil(20) { page()?.adapter?.itemCount == 5 })
        page()!!.scrollToPosition(3)
        // The hint names each term of the feed above its choices, then shows its button.
        assertTrue(AppHost.runUntil(10) { module("NewsPreferenceHintItems")?.let { AppHost.visibleTexts(it) }?.let { it.count { text -> text == "More" } == 3 && it.containsAll(listOf("Local", "Politics", "Sport", "Use Settings")) } == true })
        page()!!.scrollToPosition(4)
        var feed = emptyList<String>()
        assertTrue(AppHost.runUntil(10) { feed = module("NewsForYouArticles")?.let { AppHost.visibleTexts(it) } ?: emptyList(); feed.isNotEmpty() })
        // The Sport article (a3) comes first.
        assertEquals("Football: the home side wins the derby", feed[1])

        // The opposite choice puts the Local article (a1) first in the feed already shown.
        choose(mapOf("Local" to "More", "Sport" to "Less"))
        AppHost.runUntil(20) { page()?.scrollToPosition(4); feed = module("NewsForYouArticles")?.let { AppHost.visibleTexts(it) } ?: emptyList(); feed.getOrNull(1) == "Harbour opens after two years of building" }
        assertEquals("Harbour opens after two years of building", feed.getOrNull(1))
    }
}
