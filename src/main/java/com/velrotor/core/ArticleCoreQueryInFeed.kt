/*
 * Searches articles within one feed for a query string and passes the matches to a callback.
 */
package com.velrotor.core

import com.velrotor.core.db.ArticleContent
import kotlinx.coroutines.coroutineScope

internal suspend fun ArticleCore.queryInFeed(
    feed: String,
    query: String,
    callback: (List<ArticleContent>) -> Unit
) = coroutineScope {
    callback(dbArticles.searchArticlesInFeed(feed, query))
}
