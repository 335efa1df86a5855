package com.velrotor.core.article

import com.velrotor.core.db.ArticleContent

/**
 * Maps an article to one value, such as a display category.
 */
interface ArticleMapper<T> {
    fun mapArticle(article: ArticleContent): T
}
