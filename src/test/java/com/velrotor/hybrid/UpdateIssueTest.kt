/*
 * Downloads an issue at spread version 1, raises the version in the server's catalogue and taps
 * the issue again, expecting a dialog whose Update button fetches the pages anew. The server reads
 * a temporary copy of its data named by the standin.data property, so titles.json can be rewritten
 * between taps without changing the files it was copied from. A marker written into the first page
 * file shows that the second download replaced that file.
 */
package com.velrotor.hybrid

import android.content.Intent
import androidx.fragment.app.DialogFragment
import com.velrotor.core.Core
import com.velrotor.core.publication.PublicationData
import com.velrotor.hybrid.spread.SpreadActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
@Config(application = ModularApplication::class)
class UpdateIssueTest {

    @Test
    fun updatingADownloadedIssueFetchesItsPagesAgain() {
        // The stand-in serves a copy of its data: its spreads are of version 1 at first, while
        // the kiosk lists version 2.
        val data = Files.createTempDirectory("standin").toFile().also { File("stubs/standin/data").copyRecursively(it) }
        System.setProperty("standin.data", data.path)
        val titles = File(data, "titles.json")
        // For v = 2 the group keeps the text up to the colon and $1$v appends 2, so
        // "spread_version": 1 becomes "spread_version": 2 in the entry with catalog 1003 and
        // days_ago 0.
        val version = { v: Int -> titles.writeText(titles.readText().replace(Regex("(\"catalog\": 1003, \"days_ago\": 0, \"spread_version\": )\\d"), "$1$v")) }
        val multiverse = AppHost.launch()
        val root = multiverse.window.decorView
        val app = RuntimeEnvironment.getApplication()
        val viewerStarted = { AppHost.started(SpreadActivity::class.java) != null }
        var stored: PublicationData? = null
        // The callback fills stored and the check reads it afterwards; it counts the issue
        // downloaded once pagesDownloaded equals pages.
        val downloaded = { Core.publicationCore.lookupPublications { stored = it.firstOrNull() }; stored?.let { it.downloadStatus?.pagesDownloaded == it.pages } == true }
        assertTrue(AppHost.runUntil(40) { "Morning Post" in AppHost.visibleTexts(root) })
        version(1)
        AppHost.licensed("demo/1003")
        AppHost.click(root, "Morning Post")
        assertTrue(AppHost.runUntil(30) { viewerStarted() })
        assertTrue(AppHost.runUntil(30) { downloaded() })
        assertEquals(1, stored!!.spreadData.version)
        val page = File(app.filesDir, "spread/demo_1003_l1.jpg")
        // The marker lets the last assertion tell a fetched page from the file left by the first
        // download.
        page.writeText("version 1")

        version(2)
        // A second tap asks whether to update. The viewer, not shown here, would free the lock the
        // first tap took; it lapses after 10 s.
        AppHost.runUntil(11) { false }
        AppHost.licensed("demo/1003")
        AppHost.click(root, "Morning Post")
        // The dialog is found by its Modal tag and read through its window's views, which hold its
        // button texts.
        val dialog = { (multiverse.supportFragmentManager.findFragmentByTag("Modal") as DialogFragment?)?.dialog?.window?.decorView }
        assertTrue(AppHost.runUntil(10) { dialog()?.let { "Update" in AppHost.visibleTexts(it) } == true })
        AppHost.click(dialog()!!, "Update")

        assertTrue(AppHost.runUntil(30) { viewerStarted() })
        assertTrue(AppHost.runUntil(30) { downloaded() && stored!!.spreadData.version == 2 })
        assertTrue(page.readText() != "version 1")
    }
}
