/*
 * Loads the full content of the articles in feed and passes that list to callback in a single
 * call.
 */
package com.velrotor.core

import com.velrotor.core.db.ArticleContent

suspend fun ArticleCore.lookupArticlesByFeed(callback: (List<ArticleContent>) -> Unit, feed: String) {
    callback(
        dbArticles.selectArticlesByFeed(feed)
    )
}
