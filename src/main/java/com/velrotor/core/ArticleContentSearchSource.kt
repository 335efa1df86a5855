/*
 * Specializes `ArticleSearchSource` to publish full `ArticleContent` records instead of keys.
 * `doQuery` passes the query to `type.queryContent` and wraps the results as READY `ContentData`.
 * `ContentData` converts to and from configuration maps.
 */
package com.velrotor.core

import com.velrotor.core.db.ArticleContent

class ArticleContentSearchSource(name: String, queryNodeId: String): ArticleSearchSource(name, queryNodeId, ContentData(Status.READY, emptyList())) {
    override fun emptyData(status: Status) = ContentData(status, emptyList())

    override fun doQuery(callback: (data: Data) -> Unit) {
        type.queryContent(query) { callback(ContentData(Status.READY, it)) }
    }

    data class ContentData(override val status: Status, val articles: List<ArticleContent>): Data {
        companion object {
            fun fromMapOrNull(map: Map<String, Any?>): ContentData? {
                // Returns null when the status is missing, is not a string, or names no known
                // value.
                val status = (map[Properties.STATUS] as? String)?.let { Status.fromStringValueOrNull(it) } ?: return null
                // The cast to a list of maps is unchecked because of type erasure, so element
                // types are not verified at this point.
                val articles = (map[Properties.ARTICLES] as? List<Map<String, Any>>)?.let { ArticleContent.createListOfFromMaps(it) } ?: return null
                return ContentData(status, articles)
            }
        }

        /**
         * Writes the status as its `stringValue`, which `fromMapOrNull` reads back.
         */
        override fun toConfiguration(): Map<String, Any?> {
            return mapOf(
                    Properties.STATUS to this.status.stringValue,
                    Properties.ARTICLES to this.articles.map { it.toBasicMap() }
            )
        }

        object Properties {
            const val STATUS = "status"
            const val ARTICLES = "articles"
        }
    }
}
