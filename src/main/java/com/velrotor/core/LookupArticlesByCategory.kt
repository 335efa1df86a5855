/*
 * Loads the full content of every article tagged with category and passes that list to callback.
 */
package com.velrotor.core

import com.velrotor.core.db.ArticleContent

suspend fun ArticleCore.lookupArticlesByCategory(callback: (List<ArticleContent>) -> Unit, category: String) {
    callback(
        dbArticles.selectArticlesByTerm(category)
    )
}
