/*
 * Navigates by path to the article viewer and checks the activity started for it. The intent must
 * carry the article key and a viewer id whose top bar configuration already exists. The intent is
 * only read from the application's shadow, so no ArticleContentActivity is created.
 */
package com.velrotor.hybrid

import com.velrotor.core.Core
import com.velrotor.hybrid.articlecontentview.ArticleContentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = ModularApplication::class)
class ArticleViewerStartTest {

    @Test
    fun articleViewerGetsTheNodeItsTemplateMade() {
        val multiverse = AppHost.launch()
        assertTrue(AppHost.showsFirstScreen(multiverse))

        Core.applicationCore.navigateTo("Viewer:article(articleKey=a1)")
        // The condition never holds, so the whole wait runs and the navigation gets its turn on
        // the looper before the intent is read.
        AppHost.runUntil(2) { false }

        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(ArticleContentActivity::class.java.name, intent.component?.className)
        assertEquals("a1", intent.getStringExtra("articleKey"))
        val viewerId = intent.getStringExtra("ViewerId")!!
        assertNotNull(Core.configurationCore.configurationWithId("${viewerId}TopBar"))
    }
}
