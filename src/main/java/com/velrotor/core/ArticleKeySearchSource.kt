/*
 * Keeps search results as article keys plus a status, starting READY and empty, storing them as a
 * map, and marking each query answer READY.
 */
package com.velrotor.core

class ArticleKeySearchSource(name: String, queryNodeId: String) : ArticleSearchSource(name, queryNodeId, KeyData(Status.READY, emptyList())) {

    data class KeyData(
            override val status: Status,
            val articleKeys: List<String>
    ) : Data {

        object Properties {
            const val ARTICLE_KEYS = "articles"
            const val STATUS = "status"
        }

        override fun toConfiguration() = mapOf(
                Properties.STATUS to status.stringValue,
                Properties.ARTICLE_KEYS to articleKeys
        )

        companion object {
            // Returns null if the status is absent, not a String or unrecognised, or if the keys
            // entry is not a list; non-String items are dropped, so ["a", 3] gives ["a"].
            fun fromMapOrNull(map: Map<String, Any?>): KeyData? {
                return KeyData(
                    map[Properties.STATUS]?.let { it as? String }?.let { Status.fromStringValueOrNull(it) }
                            ?: return null,
                    map[Properties.ARTICLE_KEYS]?.let { it as? List<*> }?.filterIsInstance<String>()
                            ?: return null
                )
            }
        }
    }

    override fun emptyData(status: Status) = KeyData(status, emptyList())

    override fun doQuery(callback: (Data) -> Unit) = type.queryKeys(query) { articleKeys ->
        callback(KeyData(Status.READY, articleKeys))
    }

}
