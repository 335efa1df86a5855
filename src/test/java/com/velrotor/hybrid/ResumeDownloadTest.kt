/*
 * Checks that an issue whose download stops part way shows its share in the library, and that the
 * download's action button resumes it to the end. Success means the share text has gone and the
 * progress bar is full.
 */
package com.velrotor.hybrid

import android.widget.ProgressBar
import android.widget.TextView
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = ModularApplication::class)
class ResumeDownloadTest {

    @Test
    fun aPartialDownloadShowsItsShareAndFollowsItsResume() {
        val multiverse = AppHost.launch()
        val root = multiverse.window.decorView
        assertTrue(AppHost.runUntil(40) { "Morning Post" in AppHost.visibleTexts(root) })
        // The licence's page addresses lead nowhere, so the download stops part way.
        AppHost.licensed("demo/1003", "l[PAGE].gif")
        AppHost.click(root, "Morning Post")
        // The condition never holds, so this only lets time pass for the tap to start the
        // download.
        AppHost.runUntil(1) { false }
        AppHost.click(root, "Library")
        val share = { (AppHost.find(root) { it.id == R.id.download_item_overlay_text && it.isShown } as TextView?)?.text?.toString() }
        // A share shown as 40 % loses its suffix and parses to 40, inside 1..99: started but not
        // finished.
        assertTrue(AppHost.runUntil(30) { share()?.removeSuffix(" %")?.toIntOrNull() in 1..99 })

        AppHost.licensed("demo/1003")
        AppHost.find(root) { it.id == R.id.download_item_action_button }!!.performClick()
        val bar = { AppHost.find(root) { it.id == R.id.download_item_progress_bar } as ProgressBar }
        assertTrue(AppHost.runUntil(30) { share() == null && bar().progress == bar().max })
    }
}
