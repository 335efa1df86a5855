/*
 * Searches articles by title and passes the matches to callback; how a title counts as a match is
 * decided by searchArticlesByTitle.
 */
package com.velrotor.core

import com.velrotor.core.db.ArticleContent

suspend fun ArticleCore.queryByTitle(callback: (List<ArticleContent>) -> Unit, title: String) {
    callback(
        dbArticles.searchArticlesByTitle(title)
    )
}
