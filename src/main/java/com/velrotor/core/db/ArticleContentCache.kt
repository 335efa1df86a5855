package com.velrotor.core.db

import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps one ArticleContent per article key, so its lazily loaded data is read once. An entry is
 * replaced when the article's version or time changes.
 */
object ArticleContentCache {
    private val cache = ConcurrentHashMap<String, ArticleContent>()

    fun addArticleContent(articleKey: String, articleVersion: String, articleUpdateTimeStamp: Long): ArticleContent {
        val cached = cache[articleKey]
        if (cached != null && cached.title == articleVersion && cached.published == articleUpdateTimeStamp) return cached
        return ArticleContent(articleKey, articleVersion, articleUpdateTimeStamp).also { cache[articleKey] = it }
    }

    fun lookupArticleContent(articleKey: String): ArticleContent? = cache[articleKey]
}
