/*
 * Looks up the keys of articles that are in feed and also tagged with category, and passes them to
 * callback.
 */
package com.velrotor.core

suspend fun ArticleCore.lookupArticleKeysByFeedAndCategory(callback: (List<String>) -> Unit, feed: String, category: String) {
    callback(
        dbArticles.selectArticleKeysByFeedAndTerm(feed, category)
    )
}
