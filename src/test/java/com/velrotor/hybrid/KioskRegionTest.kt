package com.velrotor.hybrid

import android.animation.ValueAnimator
import com.velrotor.core.Core
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@RunWith(RobolectricTestRunner::class)
@Config(application = ModularApplication::class)
class KioskRegionTest {

    @Test
    fun choosingARegionShowsItsTitlesIssuesInTheKiosk() {
        val multiverse = AppHost.launch()
        val root = multiverse.window.decorView
        val texts = { AppHost.visibleTexts(root) }
        assertTrue(AppHost.runUntil(40) { texts().containsAll(listOf("Region All titles", "Morning Post", "Evening Gazette")) })

        // Animations last ten times as long (the animator duration scale a developer can set), so
        // a new region's modules ask to be shown while the page still fades out.
        ValueAnimator.setDurationScale(10f)
        // taps the top bar's region, then the region in the Regions overlay
        val choose = { shown: String, region: String ->
            AppHost.click(root, "Region $shown")
            AppHost.runUntil(2) { false }
            val regions = AppHost.start(OverlayActivity::class.java, AppHost.started(OverlayActivity::class.java)!!)
            assertTrue(AppHost.runUntil(20) { region in AppHost.visibleTexts(regions.window.decorView) })
            AppHost.click(regions.window.decorView, region)
        }
        choose("All titles", "Morning")

        val today = LocalDate.now(ZoneId.of("Europe/Copenhagen")).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
        // The kiosk's strip shows Morning Post's two issues, and none of Evening Gazette's.
        assertTrue(AppHost.runUntil(30) { "Region Morning" in texts() && today in texts() && texts().count { it == "Morning Post" } == 2 && "Evening Gazette" !in texts() })
        assertEquals("demo/1", Core.configurationCore.valueAtPath("kiosk_environment.currentRegion.titles"))
        assertEquals(1, Core.applicationCore.universeStackCount())

        // Back to all titles, the strip shows Evening Gazette's issues again beside Morning Post's.
        choose("Morning", "All titles")
        assertTrue(AppHost.runUntil(30) { "Region All titles" in texts() && "Evening Gazette" in texts() && "Morning Post" in texts() })
    }
}
