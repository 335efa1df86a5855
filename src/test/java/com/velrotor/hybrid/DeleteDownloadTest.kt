package com.velrotor.hybrid

import androidx.fragment.app.DialogFragment
import com.velrotor.core.Core
import com.velrotor.core.publication.PublicationData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = ModularApplication::class)
class DeleteDownloadTest {

    @Test
    fun deletingADownloadRemovesItAndItsFiles() {
        val multiverse = AppHost.launch()
        val root = multiverse.window.decorView
        assertTrue(AppHost.runUntil(40) { "Morning Post" in AppHost.visibleTexts(root) })
        AppHost.licensed("demo/1003")
        AppHost.click(root, "Morning Post")
        AppHost.runUntil(1) { false }
        AppHost.click(root, "Library")
        val more = { AppHost.find(root) { it.id == R.id.download_item_more_button && it.isShown } }
        assertTrue(AppHost.runUntil(30) { more() != null && Core.configurationCore.configurationWithId("iddemo/1003")?.get("downloadStatus") == "complete" })
        val files = File(RuntimeEnvironment.getApplication().filesDir, "spread")
        assertTrue(files.list()!!.isNotEmpty())

        more()!!.performClick()
        AppHost.runUntil(2) { false }
        AppHost.click((multiverse.supportFragmentManager.findFragmentByTag("Modal") as DialogFragment).dialog!!.window!!.decorView, "Delete")
        // The item leaves the list at once, with the pages and its row.
        assertTrue(AppHost.runUntil(10) { more() == null })
        assertEquals(emptyList<String>(), files.list()!!.toList())
        var downloads: List<PublicationData>? = null
        Core.publicationCore.lookupPublications { downloads = it }
        assertTrue(AppHost.runUntil(5) { downloads == emptyList<PublicationData>() })
    }
}
