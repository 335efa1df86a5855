package com.velrotor.core

import com.velrotor.core.db.ArticleContent

/**
 * A batch of exactly batchSize triggers another query, so the final callback may get an empty
 * list.
 */
suspend fun ArticleCore.lookupAllArticles(batchSize: Long, callback: (List<ArticleContent>) -> Boolean) {
    var contiueBatch = true
    var offset = 0L
    // Page through the articles until a short batch arrives or the callback asks to stop
    while (contiueBatch) {
        val chunnk = dbArticles.selectAllArticles(batchSize, offset)
        contiueBatch = chunnk.size >= batchSize
        offset += chunnk.size
        if (!callback(chunnk)) {
            contiueBatch = false
        }
    }
}
