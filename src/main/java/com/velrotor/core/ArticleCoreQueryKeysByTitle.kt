/*
 * Passes the keys of articles matching a title to a callback.
 */
package com.velrotor.core

import kotlinx.coroutines.coroutineScope

internal suspend fun ArticleCore.queryKeysByTitle(
        title: String,
        callback: (List<String>) -> Unit
): Unit = coroutineScope {
    callback(dbArticles.searchArticleKeysByTitle(title))
}
