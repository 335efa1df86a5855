/*
 * Opens an article from the News feed in the reader and waits until the page's scripts carry its
 * title and text. It then sends the page's audio and bookmark messages through the JavaScript
 * bridge and finishes the reader. Afterwards the Profile tab's Bookmarks list must show the
 * article.
 */
package com.velrotor.hybrid

import android.webkit.WebView
import com.velrotor.hybrid.articlecontentview.ArticleContentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = ModularApplication::class, shadows = [LoadingWebView::class])
class ReaderBookmarkTest {

    @Test
    fun anArticleOpensWithItsTextAndItsBookmarkIsListed() {
        val multiverse = AppHost.launch()
        val root = multiverse.window.decorView
        val texts = { AppHost.visibleTexts(root) }
        val title = "Harbour opens after two years of building"
        assertTrue(AppHost.showsFirstScreen(multiverse))
        AppHost.click(root, "News")
        assertTrue(AppHost.runUntil(30) { title in texts() })
        AppHost.click(root, title)
        AppHost.runUntil(2) { false }
        // Robolectric only records a started activity, so the reader is created from this intent
        // by AppHost.start below.
        val intent = AppHost.started(ArticleContentActivity::class.java)!!
        assertEquals("a1", intent.getStringExtra("articleKey"))
        val reader = AppHost.start(ArticleContentActivity::class.java, intent)
        // LoadingWebView is the shadow named in @Config, so Shadow.extract yields it for the
        // reader's WebView; the lambda gives null while that view is absent.
        val page = { reader.findViewById<WebView>(R.id.article_content_webview)?.let { Shadow.extract<LoadingWebView>(it) } }
        // The title and text reach the page as scripts, so the check reads the scripts the WebView
        // was given rather than the screen.
        assertTrue(AppHost.runUntil(30) { page()?.scripts?.any { title in it && "The new harbour opened this morning." in it } == true })

        // The reader page's audio button, then its bookmark button.
        val bridge = page()!!.getJavascriptInterface("JsBridge") as ArticleContentActivity.JsBridge
        // Each message is a JSON object with a type field; both name key a1, and the bookmark sets
        // value to true.
        bridge.postMessage("""{"type": "audio", "key": "a1", "play": true, "url": "https://front.publisher.example/data/audio/a1.mp3"}""")
        bridge.postMessage("""{"type": "bookmark", "key": "a1", "value": true}""")
        // The reader's top bar closes it. The universe's tab bar is tapped once the reader is gone
        // and the universe is in front again (here a stopped activity's views stay shown).
        reader.finish()
        // isDestroyed turns true only once the finish has run on the looper, so the Profile tab is
        // tapped after the reader has gone.
        assertTrue(AppHost.runUntil(20) { reader.isDestroyed && "Profile" in texts() })
        AppHost.click(root, "Profile")
        assertTrue(AppHost.runUntil(20) { "Bookmarks" in texts() })
        AppHost.click(root, "Bookmarks")
        // "No bookmarks yet" must be gone as well, so the title has to appear in the list itself.
        assertTrue(AppHost.runUntil(20) { title in texts() && "No bookmarks yet" !in texts() })
    }
}
