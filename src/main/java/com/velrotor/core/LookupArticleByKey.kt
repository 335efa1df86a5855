/*
 * Fetches the article stored under key and passes it, or null if none is found, to callback.
 */
package com.velrotor.core

import com.velrotor.core.db.ArticleContent

suspend fun ArticleCore.lookupArticleByKey(callback: (ArticleContent?) -> Unit, key: String) {
    callback(
        dbArticles.selectArticleByKey(key)
    )
}
