/*
 * Starts the app and waits until the kiosk shows both titles. It then checks that each of the
 * first four issues has a FrontPageItem module configuration and demo1001 has none.
 */
package com.velrotor.hybrid

import com.velrotor.core.Core
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = ModularApplication::class)
class KioskStartTest {

    @Test
    fun firstScreenShowsTheKioskWithTheIssuesOfTheConfiguredTitles() {
        val multiverse = AppHost.launch()
        val root = multiverse.window.decorView
        val titles = { AppHost.visibleTexts(root) }

        assertTrue("kiosk not shown: ${titles()}", AppHost.runUntil(40) { "Morning Post" in titles() && "Evening Gazette" in titles() })
        // The available issues of the region's titles within the source's 30 days, the year-old one left out.
        val issues = listOf("demo1003", "demo1002", "demo2002", "demo2001", "demo1001").map { Core.configurationCore.configurationWithId("KioskIssues$it")?.get("ModuleType") }
        assertEquals(listOf("FrontPageItem", "FrontPageItem", "FrontPageItem", "FrontPageItem", null), issues)
    }
}
