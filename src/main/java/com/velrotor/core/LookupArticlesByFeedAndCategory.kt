/*
 * Loads the full content of the articles that are both in feed and tagged with category, and
 * passes that list to callback.
 */
package com.velrotor.core

import com.velrotor.core.db.ArticleContent

suspend fun ArticleCore.lookupArticlesByFeedAndCategory(callback: (List<ArticleContent>) -> Unit, feed: String, category: String) {
    callback(
        dbArticles.selectArticlesByFeedAndTerm(feed, category)
    )
}
