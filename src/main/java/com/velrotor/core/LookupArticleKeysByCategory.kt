/*
 * Looks up the keys of articles tagged with category and passes that list to callback.
 */
package com.velrotor.core

suspend fun ArticleCore.lookupArticleKeysByCategory(callback: (List<String>) -> Unit, category: String) {
    callback(
        dbArticles.selectArticleKeysByTerm(category)
    )
}
