/*
 * Keeps articles and their feed/term groupings in two tables, article and article_group, through
 * generated query objects. Sync code calls addOrUpdateArticle and deleteArticle, and each of those
 * also rewrites the matching article_group rows. Read paths first get keys from article_group by
 * feed, term or both. They then turn those keys into ArticleContent through ArticleContentCache,
 * or keep only the keys whose article row exists. Both query handles come from Core.databaseCore,
 * so Core must be set up before an Articles is built.
 */
package com.velrotor.core.db

import com.velrotor.core.ArticleCore
import com.velrotor.core.Core
import com.velrotor.core.util.TimeUtil

class Articles {
    /**
     * Used only by the delete paths, to read the count that runAndGetChanges returns for a delete.
     */
    private val generalFunctions = GeneralFunctions()

    /**
     * Both handles are read from Core.databaseCore when an Articles is constructed, so the
     * database must already be open then.
     */
    private val articleQueries = Core.databaseCore.database.articleQueries
    private val articleGroupQueries = Core.databaseCore.database.articleGroupQueries

    fun insertArticle(key: String, title: String, published: Long, updated: Long, version: Long) {
        articleQueries.insertArticle(key, title, published, updated, version)
    }

    /**
     * Clears both tables together; leftover article_group rows would keep yielding keys that the
     * read paths then drop because no article row exists.
     */
    fun deleteAllArticles() {
        articleQueries.deleteAllArticles()
        articleGroupQueries.deleteAllArticleGroups()
    }

    fun insertArticleGroup(key: String, feed: String, term: String) {
        articleGroupQueries.insertArticleGroup(key, feed, term)
    }

    /**
     * Only key, title and published are kept; the first and last two columns passed to the lambda
     * are ignored. The default limit of 9999 caps the result unless a caller passes a larger one.
     */
    fun selectAllArticles(limit: Long = 9999L, offset: Long = 0L): List<ArticleContent> {
        return articleQueries.selectAllArticles(limit, offset) { _, key, title, published, _, _ ->
            ArticleContent(key, title, published)
        }.executeAsList()
    }

    /**
     * Returns the feed and term of the first row only, joined by a space: feed "news" and term
     * "sport" give "news sport". An empty table gives " no groups ".
     */
    fun selectAllArticleGroups(limit: Long = 9999L, offset: Long = 0L): String {
        val groups = articleGroupQueries.selectAllArticleGroups(limit, offset).executeAsList()
        for (exampleGroup in groups) {
            return exampleGroup.feed + " " + exampleGroup.term
        }
        return " no groups "
    }

    // Converts keys to full articles - unavailable articles are skipped
    // Preserves order, including duplicates
    suspend fun articleContentFromArticleKeys(articleKeys: List<String>): List<ArticleContent> {
        val result = mutableListOf<ArticleContent>()
        for (articleKey in articleKeys) {
            // A key with no article row yields null and is skipped. A row for which
            // addArticleContent returns null is skipped as well. Keys are looked up one at a time,
            // so N keys cost N queries.
            articleQueries.selectArticleByKey(articleKey).executeAsOneOrNull()
                ?.let { dbArticle ->
                    ArticleContentCache.addArticleContent(
                        articleKey = dbArticle.key,
                        articleVersion = dbArticle.title,
                        articleUpdateTimeStamp = dbArticle.published
                    )?.let { articleContent ->
                        result.add(articleContent)
                    }
                }
        }
        return result
    }

    // Preserves order, including duplicates
    fun filterExistingArticleKeys(articleKeys: List<String>): List<String> {
        // Runs one existence query per key, so a list of 100 keys issues 100 lookups.
        return articleKeys.filter { articleKey ->
            isExistingArticleKey(articleKey)
        }
    }

    fun isExistingArticleKey(key: ArticleKey): Boolean {
        // Only whether a row comes back matters; its value is never read.
        return articleQueries.selectConstantByKey(key).executeAsOneOrNull() != null
    }

    suspend fun selectArticlesByFeed(feed: String, limit: Long = 9999L, offset: Long = 0L): List<ArticleContent> {
        // Limit and offset page over keys inside the query, and keys without an article row are
        // dropped afterwards. A page can therefore hold fewer than limit articles.
        val articleKeys = articleGroupQueries.selectDistinctKeyByFeed(feed, limit, offset).executeAsList()
        return articleContentFromArticleKeys(articleKeys)
    }

    fun selectArticleKeysByFeed(feed: String, limit: Long = 9999L, offset: Long = 0L): List<String> {
        // Same key query as selectArticlesByFeed, but it returns keys only, without loading
        // content or filling the cache.
        val articleKeys = articleGroupQueries.selectDistinctKeyByFeed(feed, limit, offset).executeAsList()
        return filterExistingArticleKeys(articleKeys)
    }

    suspend fun selectArticlesByTerm(term: String, limit: Long = 9999L, offset: Long = 0L): List<ArticleContent> {
        // Term counterpart of selectArticlesByFeed, with the same paging-before-dropping
        // behaviour.
        val articleKeys = articleGroupQueries.selectDistinctKeyByTerm(term, limit, offset).executeAsList()
        return articleContentFromArticleKeys(articleKeys)
    }

    fun selectArticleKeysByTerm(term: String, limit: Long = 9999L, offset: Long = 0L): List<String> {
        val articleKeys = articleGroupQueries.selectDistinctKeyByTerm(term, limit, offset).executeAsList()
        return filterExistingArticleKeys(articleKeys)
    }

    suspend fun selectArticlesByFeedAndTerm(
        feed: String,
        term: String,
        limit: Long = 9999L,
        offset: Long = 0L
    ): List<ArticleContent> {
        // Keys come from the combined feed-and-term query. As with the single-filter versions,
        // paging happens there and missing articles are removed after.
        val articleKeys = articleGroupQueries.selectDistinctKeyByFeedAndTerm(
            feed = feed,
            term = term,
            limit = limit,
            offset = offset
        ).executeAsList()
        return articleContentFromArticleKeys(articleKeys)
    }

    fun selectArticleKeysByFeedAndTerm(
        feed: String,
        term: String,
        limit: Long = 9999L,
        offset: Long = 0L
    ): List<String> {
        val articleKeys = articleGroupQueries.selectDistinctKeyByFeedAndTerm(
            feed = feed,
            term = term,
            limit = limit,
            offset = offset
        ).executeAsList()
        return filterExistingArticleKeys(articleKeys)
    }

    fun selectDistinctArticleGroupTermsByFeed(feed: String): List<String> {
        // Reads at most 9999 rows of the feed and keeps only their term column. distinct removes
        // repeats from terms shared by several articles and keeps the first-seen order.
        return articleGroupQueries.selectArticleGroupByFeed(feed, 9999L, 0L) {_, _, _, term -> term}.executeAsList().distinct()
    }

    fun selectDistinctArticleGroupFeeds(): List<String> {
        // Same approach over the whole table; feeds that appear only beyond the first 9999 rows
        // are not returned.
        return articleGroupQueries.selectAllArticleGroups(9999L, 0L) { _, _, feed, _ -> feed }.executeAsList().distinct()
    }

    fun selectArticleGroupFeedsByArticle(key: ArticleKey): List<String> {
        // One entry per article_group row, with no distinct applied. An article with terms a and b
        // in feed f gives ["f", "f"].
        return articleGroupQueries.selectArticleGroupByKey(key) {_, _, feed, _ -> feed }.executeAsList()
    }

    suspend fun selectArticleByKey(key: String): ArticleContent? {
        // Checks the cache first. On a miss it reads the row and stores it through
        // addArticleContent, returning whatever that call returns. It returns null when neither
        // the cache nor the table has the key.
        return ArticleContentCache.lookupArticleContent(key)
            ?: (articleQueries.selectArticleByKey(key).executeAsOneOrNull()
                ?.let { article ->
                    ArticleContentCache.addArticleContent(
                        articleKey = article.key,
                        articleVersion = article.title,
                        articleUpdateTimeStamp = article.published
                    )
                })
    }

    suspend fun searchArticlesInFeed(feed: String, query: String): List<ArticleContent> {
        // Keys are taken from the feed's rows without distinct, so an article with two terms in
        // this feed is loaded twice and can appear twice in the result.
        val articleKeys = articleGroupQueries.selectArticleGroupByFeed(feed, 9999L, 0L) {_, key, _, _ -> key }.executeAsList()
        val articlesInFeed = articleContentFromArticleKeys(articleKeys)

        // The query is matched as literal text, ignoring case.
        val regex = Regex(Regex.escape(query), RegexOption.IGNORE_CASE)
        // Filtering runs in memory after up to 9999 articles of the feed have been converted, so
        // cost grows with feed size rather than with the number of matches.
        return articlesInFeed.filter { article ->
            regex.containsMatchIn(article.body)
        }
    }

    fun searchArticlesByTitle(title: String): List<ArticleContent> {
        // The three title searches share one row mapper and a fixed limit of 999 results; how
        // exact, prefix and substring matching work is defined by the queries.
        return articleQueries.selectContentColumnsByTitle(
            title,
            999L,
            0L,
            RowMappers.articleContentColumnsToArticleContent
        ).executeAsList()
    }

    fun searchArticlesByTitlePrefix(titlePrefix: String): List<ArticleContent> {
        return articleQueries.selectContentColumnsByTitlePrefix(
            titlePrefix,
            999L,
            0L,
            RowMappers.articleContentColumnsToArticleContent
        ).executeAsList()
    }

    fun searchArticlesByTitleSubstring(titleSubstring: String): List<ArticleContent> {
        return articleQueries.selectContentColumnstByTitleSubstring(
            titleSubstring,
            999L,
            0L,
            RowMappers.articleContentColumnsToArticleContent
        ).executeAsList()
    }

    fun searchArticleKeysByTitle(title: String): List<String> {
        // Key-only forms of the title searches, with the same 999-row limit.
        return articleQueries.selectKeyByTitle(title, 999L, 0L).executeAsList()
    }

    fun searchArticleKeysByTitlePrefix(titlePrefix: String): List<String> {
        return articleQueries.selectKeyByTitlePrefix(titlePrefix, 999L, 0L).executeAsList()
    }

    fun searchArticleKeysByTitleSubstring(titleSubstring: String): List<String> {
        return articleQueries.selectKeyByTitleSubstring(titleSubstring, 999L, 0L).executeAsList()
    }

    /**
     * Holds the stored version and updated time that addOrUpdateArticle compares with incoming
     * data.
     */
    data class DatabaseArticleVersion(
        val version: ArticleVersion,
        val updated: EpochSeconds
    )

    // Article operations

    internal fun addOrUpdateArticle(
        article: ArticleCore.Article,
        byFeedArticleGroupData: ArticleCore.ByFeedArticleGroupData,
        operationLogger: AddOrUpdateArticleOperationLogger
    ): Boolean {
        val articleId = article.id
        /**
         * Both server times are converted to epoch seconds, so they compare directly with the
         * stored columns.
         */
        val published = TimeUtil.serverDateTimeToEpochSeconds(article.published)
        val updated = TimeUtil.serverDateTimeToEpochSeconds(article.updated)
        val version = article.version
        // The query yields the updated column before the version column
        val dbArticleVersion = articleQueries.selectArticleVersionColumnsByKey(articleId) { dbUpdated, dbVersion ->
            DatabaseArticleVersion(dbVersion, dbUpdated)
        }.executeAsOneOrNull()

        /**
         * Change detection uses only version and updated, so a new title or published time with
         * equal version and updated is treated as unchanged and not written. Stored (3, 1000)
         * against incoming (3, 1000) gives noop and false. Incoming (3, 1060) takes the update
         * branch and returns true.
         */
        val gotNew = when {
            dbArticleVersion == null -> { // New article
                articleQueries.insertArticle(
                    key = articleId,
                    title = article.title,
                    version = version,
                    published = published,
                    updated = updated
                )
                // The logger is told about the outcome only after the row has been written.
                operationLogger.add(articleId)
                true
            }
            dbArticleVersion.version == version
                    && dbArticleVersion.updated == updated -> { // Article not changed
                operationLogger.noop(articleId)
                false
            }
            else -> {
                Core.log("${dbArticleVersion.version} vs ${version}, " +
                        " ${dbArticleVersion.updated} vs ${updated}")
                articleQueries.updateArticle( // Article exists but is changed - Update the article
                    title = article.title,
                    version = version,
                    published = published,
                    updated = updated,
                    key = articleId
                )
                operationLogger.update(articleId)
                true
            }
        }

        // Update article/group associations
        updateArticleGroupsForArticle(article, byFeedArticleGroupData)
        /**
         * Groups are synced in every branch, including noop, so term changes are stored even when
         * the article row is untouched. The return value reflects only the article row.
         */
        return gotNew
    }

    /* Deletes the article_group rows whose term is gone and inserts rows for the new terms */
    private fun updateArticleGroupsForArticle(article: ArticleCore.Article, byFeedArticleGroupData: ArticleCore.ByFeedArticleGroupData) {
        // Incoming terms {a, b} with existing rows a and c in this feed: c is deleted, a and c are
        // removed from the set, and only b is inserted.
        val articleId = article.id

        // Keep track of groups we don't need to insert
        val groupsToInsert: MutableSet<String> = byFeedArticleGroupData.terms.toMutableSet()
            .apply { if (this.isEmpty()) this.add("") }

        // Check existing rows of this feed; the rows of other feeds stay as they are.
        val feed = byFeedArticleGroupData.feedData.feed
        // Rows are fetched once and reused by both loops, so the deletes in the first loop do not
        // change what the second loop sees.
        val article_groups = articleGroupQueries.selectArticleGroupByKey(article.id).executeAsList().filter { it.feed == feed }
        for (ag in article_groups) {
            // There is no term for the row anymore. Delete the row.
            if (ag.term !in groupsToInsert) {
                Core.log("$articleId: Deleting $ag")
                articleGroupQueries.deleteArticleGroupById(ag.id)
            }
        }
        // We don't need to insert - We already have a row
        for (ag in article_groups) {
            // Terms of the rows deleted above were never in the set, so removing them does
            // nothing.
            groupsToInsert.remove(ag.term)
        }
        // Insert missing rows
        groupsToInsert.forEach { newGroupTerm ->
            Core.log("$articleId: Inserting term '$newGroupTerm'")
            // Exactly one insert per remaining term, since duplicate incoming terms already
            // collapsed in the set.
            articleGroupQueries.insertArticleGroup(articleId, feed, newGroupTerm)
        }
    }

    /**
     * addOrUpdateArticle calls exactly one of these per article, matching the branch it took, so
     * the caller's implementation can compare that outcome with what it expected.
     */
    interface AddOrUpdateArticleOperationLogger {
        // New row
        fun add(articleId: ArticleKey)

        // No change to existing row
        fun noop(articleId: ArticleKey)

        // Update existing row
        fun update(articleId: ArticleKey)
    }

    /**
     * Each constant only logs whether the outcome matched its expectation, with UNKNOWN recording
     * it without any expectation. None of them changes what gets written.
     */
    enum class ExpectedAddOrUpdateArticleOperationLogger : AddOrUpdateArticleOperationLogger {
        ADD {
            override fun add(articleId: ArticleKey) {
                Core.log("$articleId: Add - OK")
            }

            override fun update(articleId: ArticleKey) {
                Core.log("$articleId: Expected new article. Updating instead.")
            }

            override fun noop(articleId: ArticleKey) {
                Core.log("$articleId: Expected new article. Not changed.")
            }
        },
        UPDATE {
            override fun add(articleId: ArticleKey) {
                Core.log("$articleId: Expected existing article. Adding instead.")
            }

            override fun update(articleId: ArticleKey) {
                Core.log("$articleId: Update - OK")
            }

            override fun noop(articleId: ArticleKey) {
                Core.log("$articleId: Expected changed article. Not changed.")
            }
        },
        UNKNOWN {
            override fun add(articleId: ArticleKey) {
                Core.log("$articleId: Add - ?")
            }

            override fun update(articleId: ArticleKey) {
                Core.log("$articleId: Update - ?")
            }

            override fun noop(articleId: ArticleKey) {
                Core.log("$articleId: Not changed - ?")
            }
        }
    }

    internal fun deleteArticle(articleId: ArticleCore.ArticleId, feedData: ArticleCore.FeedData): Boolean {
        val id = articleId.id
        // The count returned by runAndGetChanges decides the result: 0 means no article row had
        // this key and yields false, and any other count yields true.
        val articleAffectedRows = generalFunctions.runAndGetChanges { articleQueries.deleteArticleByKey(key = id) }
        val wasDeleted = when (articleAffectedRows) {
            0L -> {
                Core.log("${id}: Does not exist - Not deleted")
                false
            }
            else -> {
                Core.log("${id}: Deleted - OK")
                true
            }
        }

        // Group rows for this feed are removed even when no article row existed; rows of other
        // feeds with the same key are left in place.
        deleteArticleGroupsForArticle(articleId, feedData)
        return wasDeleted
    }

    private fun deleteArticleGroupsForArticle(articleId: ArticleCore.ArticleId, feedData: ArticleCore.FeedData) {
        val id = articleId.id
        val feed = feedData.feed
        val articleGroupAffectedRows = generalFunctions.runAndGetChanges {
            articleGroupQueries.deleteArticleGroupByKeyAndFeed(key = id, feed = feed)
        }
        when (articleGroupAffectedRows) {
            0L -> {
                Core.log("${id}: No article_group rows deleted")
            }
            else -> {
                Core.log("${id}: Deleted ${articleGroupAffectedRows} article_group rows")
            }
        }
    }

    private object RowMappers {
        /**
         * Maps the three content columns, in order, to key, title and published for the title
         * searches.
         */
        val articleContentColumnsToArticleContent: (String, String, EpochSeconds) -> ArticleContent =
            { articleKey: String, version: String, timeStamp: EpochSeconds ->
                ArticleContent(
                    key = articleKey,
                    title = version,
                    published = timeStamp
                )
        }
    }

    fun status(): String {
        // Counts by loading up to 999999 rows into memory and taking the list size, so a larger
        // table is reported as 999999.
        val n_articles = articleQueries.selectAllArticles(999999, 0).executeAsList().size
        val n_article_groups = articleGroupQueries.selectAllArticleGroups(999999, 0).executeAsList().size

        return "Articles: ${n_articles}\n" +
                "Groups: ${n_article_groups}"
    }

}
