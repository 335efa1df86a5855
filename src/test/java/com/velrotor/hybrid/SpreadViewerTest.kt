/*
 * Taps a licensed issue in the kiosk, checks that the viewer is asked for it by its publication
 * key, then starts that viewer by hand. Once a page shows and has been drawn, a tap given in
 * fractions of the page must open the article of the hotspot under it.
 */
package com.velrotor.hybrid

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import com.velrotor.hybrid.articlecontentview.ArticleContentActivity
import com.velrotor.hybrid.spread.SpreadActivity
import com.velrotor.hybrid.spread.SpreadRecyclingImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = ModularApplication::class)
class SpreadViewerTest {

    @Test
    fun anIssueOpensOnTheFirstTapAndItsHotspotOpensTheArticle() {
        val multiverse = AppHost.launch()
        val root = multiverse.window.decorView
        assertTrue(AppHost.runUntil(40) { "Morning Post" in AppHost.visibleTexts(root) })
        AppHost.licensed("demo/1003")
        AppHost.click(root, "Morning Post")
        var intent: Intent? = null
        // The lambda keeps the intent it found in a var so its extras can be read after the wait.
        assertTrue(AppHost.runUntil(30) { intent = AppHost.started(SpreadActivity::class.java); intent != null })
        assertEquals("demo/1003", intent!!.getStringExtra("publicationKey"))

        val viewer = AppHost.start(SpreadActivity::class.java, intent!!)
        val page = { AppHost.find(viewer.window.decorView) { it is SpreadRecyclingImageView && it.isShown } as SpreadRecyclingImageView? }
        // Both conditions must hold: a drawable set and the loading spinner gone, so the page is
        // complete before it is drawn and tapped.
        assertTrue(AppHost.runUntil(30) { page()?.drawable != null && viewer.findViewById<View>(R.id.spread_loading_progress)?.isShown != true })
        // Robolectric draws no frames: the device's first frame of the page.
        page()!!.draw(Canvas(Bitmap.createBitmap(page()!!.width, page()!!.height, Bitmap.Config.ARGB_8888)))
        // A tap on the headline of page 1 (r1: x 40-980, y 40-300 of 1024 x 1400).
        page()!!.onPhotoTapListener.onPhotoTap(page(), 0.5f, 0.12f)
        // The tap at 0.5, 0.12 lands at x 512, y 168 of the 1024 x 1400 page, inside r1's 40-980
        // by 40-300, so the article opened must be a1.
        var article: Intent? = null
        assertTrue(AppHost.runUntil(20) { article = AppHost.started(ArticleContentActivity::class.java); article != null })
        assertEquals("a1", article!!.getStringExtra("articleKey"))
    }
}
