/*
 * Checks the Articles queries against the database Core opens: exact title, prefix and substring
 * searches, lookups by key, filtering keys to those stored, and deleting all rows. Each test
 * starts from the same three rows.
 */
package com.velrotor.core

import com.velrotor.core.db.Articles
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DatabaseTest {
    private lateinit var articles: Articles

    @Before
    fun setUp() {
        CoreTestSupport.initializeCore()
        articles = Articles()
        // Cleared first so rows left by earlier tests can't add matches.
        articles.deleteAllArticles()
        articles.insertArticle("a1", "Harbour opens", 1_700_000_000L, 1_700_000_100L, 1L)
        articles.insertArticle("a2", "Harbour closes", 1_700_000_200L, 1_700_000_300L, 1L)
        articles.insertArticle("a3", "Election night", 1_700_000_400L, 1_700_000_500L, 2L)
    }

    @Test
    fun findsStoredArticlesByKeyAndByTitle() = runBlocking {
        assertEquals("Election night", articles.selectArticleByKey("a3")?.title)
        // An exact title search finds a1 but not a2, which shares only the first word.
        assertEquals(listOf("a1"), articles.searchArticlesByTitle("Harbour opens").map { it.key })
        assertTrue(articles.isExistingArticleKey("a2"))
        assertNull(articles.selectArticleByKey("missing"))
    }

    @Test
    fun searchesTitlesByPrefixAndSubstring() {
        assertEquals(setOf("a1", "a2"), articles.searchArticlesByTitlePrefix("Harbour").map { it.key }.toSet())
        // A substring may cross a word break: tion ni matches Election night.
        assertEquals(listOf("a3"), articles.searchArticleKeysByTitleSubstring("tion ni"))
        // Unknown keys are dropped and stored ones kept.
        assertEquals(listOf("a2"), articles.filterExistingArticleKeys(listOf("a2", "zz")))
    }

    @Test
    fun deletingAllArticlesLeavesNoneToFind() {
        articles.deleteAllArticles()

        assertFalse(articles.isExistingArticleKey("a1"))
        // The prefix search returns an empty list, not null.
        assertEquals(emptyList<String>(), articles.searchArticleKeysByTitlePrefix("Harbour"))
    }
}
