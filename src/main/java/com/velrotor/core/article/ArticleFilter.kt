package com.velrotor.core.article

import com.velrotor.core.db.ArticleContent

/**
 * Keeps the articles whose data properties match every equalTo entry and none of the notEqualTo
 * entries. A list property (such as categories) matches when any of its items does.
 */
class ArticleFilter(
    private val equalToFilters: Map<String, Any?>?,
    private val notEqualToFilters: Map<String, Any?>?,
) {
    fun filterArticles(articles: List<ArticleContent>): List<ArticleContent> = articles.filter { article ->
        equalToFilters.orEmpty().all { (property, expected) -> GenericValueFilter.matches(expected, valueOf(article, property)) } &&
            notEqualToFilters.orEmpty().none { (property, expected) -> GenericValueFilter.matches(expected, valueOf(article, property)) }
    }

    private fun valueOf(article: ArticleContent, property: String): Any? =
        if (property == "categories" || property == "category") article.categories else article.data[property]
}
