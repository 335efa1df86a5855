/*
 * Looks up stored articles by title prefix and passes the whole result list to a callback.
 */
package com.velrotor.core

import com.velrotor.core.db.ArticleContent
import kotlinx.coroutines.coroutineScope

internal suspend fun ArticleCore.queryByTitlePrefix(
        titlePrefix: String,
        callback: (List<ArticleContent>) -> Unit
): Unit = coroutineScope {
    callback(dbArticles.searchArticlesByTitlePrefix(titlePrefix))
}
