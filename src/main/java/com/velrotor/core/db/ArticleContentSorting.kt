package com.velrotor.core.db

/**
 * Builds an article order from configuration: a list of "published", "priority", "page" or
 * "title", each ascending, or descending with a leading "-". Unknown keys give null.
 */
object ArticleContentSorting {
    fun buildComparatorFromConfigurationOrNull(order: List<String>): Comparator<ArticleContent>? {
        val comparators = order.map { item ->
            val key = item.trim().removePrefix("-")
            val comparator: Comparator<ArticleContent> = when (key) {
                "published" -> compareBy { it.published }
                "priority" -> compareBy { it.priority ?: 0L }
                "page" -> compareBy { it.spreadPage ?: 0L }
                "title" -> compareBy { it.title }
                else -> return null
            }
            if (item.trim().startsWith("-")) comparator.reversed() else comparator
        }
        return comparators.reduceOrNull { first, next -> first.then(next) }
    }
}
