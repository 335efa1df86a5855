/*
 * Runs HttpCore and the cores built on it against a local server started before each test. The
 * tests check issue listings, loading articles into the database, and failure for a path the
 * server doesn't answer. fetch turns the callback API into a blocking call with a latch.
 */
package com.velrotor.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandInServer
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class HttpCoreTest {
    @Before
    fun setUp() {
        CoreTestSupport.initializeCore()
        StandInServer.start()
    }

    /**
     * The never-cache policy makes every call reach the server. The latch opens on the first
     * status other than PENDING, and a wait of more than 30 seconds fails the test, naming the
     * URL.
     */
    private fun fetch(url: String): Pair<HttpCore.Request.Status, String?> {
        val done = CountDownLatch(1)
        var result: Pair<HttpCore.Request.Status, String?>? = null
        Core.httpCore.loadContentURL(url, HttpCore.HttpParameters(mapOf("cache-policy" to "never", "timeout" to 10))) { status, request ->
            if (status != HttpCore.Request.Status.PENDING) {
                result = status to request.content
                done.countDown()
            }
        }
        assertTrue("no answer from $url", done.await(30, TimeUnit.SECONDS))
        // Non-null here, since the latch is only counted down after result is set.
        return result!!
    }

    @Test
    fun fetchesAvailableIssuesOfTheTitlesBeforeTheDateNewestFirst() {
        // Yesterday in the pinned time zone, as an ISO year-month-day string.
        val yesterday = LocalDate.now(ZoneId.of("Europe/Copenhagen")).minusDays(1).toString()
        val (status, content) = fetch(AvailableCore().createUrl(yesterday, "demo/1,demo/2"))

        assertEquals(HttpCore.Request.Status.DONE, status)
        val items = (Core.platform.parseJSON(content!!)!!["items"] as List<Map<String, Any?>>).map { Provisional(it) }
        // Issues of both titles come in one list, newest first, and the first carries the
        // requested date.
        assertEquals(listOf("demo/1002", "demo/2001", "demo/1001"), items.map { it.publicationKey })
        assertEquals(yesterday, items.first().date)
    }

    @Test
    fun loadsTheNewestArticlesOfAFeedIntoTheDatabase() {
        val articles = com.velrotor.core.db.Articles().apply { deleteAllArticles() }
        val done = CountDownLatch(1)
        var succeeded = false
        // A limit of 2 stores only the two newest articles, a1 and a2.
        Core.articleCore.loadArticles(ArticleCore.LoadArticlesParameters("demo", "news", false, ArticleCore.LoadArticlesParameters.Order.PUBLISHED, limit = 2)) {
            succeeded = it
            done.countDown()
        }

        assertTrue(done.await(30, TimeUnit.SECONDS))
        assertTrue(succeeded)
        assertEquals(listOf("a1", "a2"), articles.filterExistingArticleKeys(listOf("a1", "a2", "a3", "a4")))
        // Of the stored rows, only a1 has a title beginning with Harbour.
        assertEquals(listOf("a1"), articles.searchArticleKeysByTitlePrefix("Harbour"))
    }

    @Test
    fun reportsFailureForAPathNoServerAnswers() {
        val (status, _) = fetch("https://device.publisher.example/settings2/configurations/modular/missing.json")

        // A path the server doesn't answer ends as FAILED, not DONE.
        assertEquals(HttpCore.Request.Status.FAILED, status)
    }
}
