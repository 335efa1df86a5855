/*
 * Loads the article content for the given keys in one database call and passes the resulting list
 * to callback.
 */
package com.velrotor.core

import com.velrotor.core.db.ArticleContent

suspend fun ArticleCore.lookupArticlesByKeys(callback: (List<ArticleContent>) -> Unit, keys: List<String>) {
    callback(
        dbArticles.articleContentFromArticleKeys(keys)
    )
}
