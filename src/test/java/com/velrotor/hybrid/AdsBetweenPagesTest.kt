package com.velrotor.hybrid

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager2.widget.ViewPager2
import com.velrotor.core.Core
import com.velrotor.hybrid.ads.DfpInterstitialDetailFragment
import com.velrotor.hybrid.spread.SpreadActivity
import com.velrotor.hybrid.spread.Spread
import com.velrotor.hybrid.spread.SpreadAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = ModularApplication::class)
class AdsBetweenPagesTest {

    @Test
    fun swipingPastTheFrequencyAsksForAnAdAndTheViewerGoesOnWithoutIt() {
        val multiverse = AppHost.launch()
        val root = multiverse.window.decorView
        assertTrue(AppHost.runUntil(40) { "Morning Post" in AppHost.visibleTexts(root) && Core.adsCore.adProviders.isNotEmpty() })
        AppHost.licensed("demo/1003")
        AppHost.click(root, "Morning Post")
        var intent: Intent? = null
        assertTrue(AppHost.runUntil(30) { intent = AppHost.started(SpreadActivity::class.java); intent != null })
        val viewer = AppHost.start(SpreadActivity::class.java, intent!!)
        val pager = viewer.findViewById<ViewPager2>(R.id.pager)!!
        assertTrue(AppHost.runUntil(30) { pager.adapter != null })
        val spreads = (pager.adapter as SpreadAdapter).mSpreadList!!
        // The ad fragments tell the viewer which spreads to drop.
        val removed = mutableListOf<Spread>()
        val ads = mutableListOf<Fragment>()
        LocalBroadcastManager.getInstance(viewer).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                removed += intent.getParcelableExtra<Spread>("spread")!!
                ads += viewer.supportFragmentManager.fragments.filterIsInstance<DfpInterstitialDetailFragment>()
            }
        }, IntentFilter(SpreadActivity.REMOVE_SPREAD))
        // Swipes on until the count of turned pages reaches the frequency and an ad is asked for.
        var swipes = 0
        while (removed.none { it.pages.leftPage < 1 } && swipes++ < 3) {
            pager.setCurrentItem(pager.currentItem + 1, true)
            AppHost.runUntil(2) { false }
        }
        // The stand-in's answer is no fill: the ads between pages are gone and a page shows.
        assertTrue(removed.any { it.type == "interstitial" && it.pages.leftPage < 1 })
        assertTrue(spreads.none { it.type == "interstitial" })
        assertEquals("page", spreads[pager.currentItem].type)
        // The fragment manager makes an ad fragment again as it does when the viewer is made again
        // (a restart, or a change such as the dark theme): from its class and its arguments. It asks
        // for its ad as before, and with no fill it tells the viewer to drop the same spread.
        val again = viewer.supportFragmentManager.fragmentFactory.instantiate(viewer.classLoader, ads.first().javaClass.name)
        again.arguments = ads.first().arguments
        val asked = removed.size
        viewer.supportFragmentManager.beginTransaction().add(again, "again").commitNow()
        assertTrue(AppHost.runUntil(10) { removed.size > asked })
        assertEquals(removed.first { it.type == "interstitial" }.pages.leftPage, removed.last().pages.leftPage)
    }
}
