/*
 * Memoizes article sources in two maps: raw text by path, and parsed JSON by article key. Each
 * entry pairs the value with a hit count that starts at 0 on first load and rises by one on each
 * later lookup; nothing here ever removes an entry.
 */
package com.velrotor.core.db

import com.velrotor.core.Core
import kotlin.Pair

internal object ArticleSourceCache {
    private val cacheString: MutableMap<String, Pair<Int, String>> = mutableMapOf()
    private val cacheMap: MutableMap<String, Pair<Int, Map<String, Any?>>> = mutableMapOf()

    fun loadSource(sourcePath: String): String {
        if (cacheString.containsKey(sourcePath)) {
            val cacheEntry = cacheString[sourcePath]!!
            val count = cacheEntry.first + 1
            val source = cacheEntry.second
            cacheString[sourcePath] = Pair(count, source)
            return source
        } else {
            val result = Core.getInstance().platform.loadString(sourcePath) ?: ""
            // A failed load is stored as an empty string, so later calls return it without trying
            // to load again.
            cacheString[sourcePath] = Pair(0, result)
            return result
        }
    }

    fun loadSourceMapped(key: String): Map<String, Any?> {
        if (cacheMap.containsKey(key)) {
            val cacheEntry = cacheMap[key]!!
            val count = cacheEntry.first + 1
            val source = cacheEntry.second
            cacheMap[key] = Pair(count, source)
            return source
        } else {
            val articlePath = Core.articleCore.articleJsonPath(key)
            val rawArticleJson = Core.platform.loadString(articlePath)
            var objectMapped: Map<String, Any?> = mapOf()

            if (rawArticleJson != null) {
                val mapped = Core.platform.parseJSON(rawArticleJson)
                objectMapped = mapped ?: mapOf()
            } else {
                Core.errorLog("Unable to load string from $articlePath")
            }
            // This is stored even when loading or parsing failed, so a bad key keeps returning an
            // empty map.
            cacheMap[key] = Pair(0, objectMapped)
            return objectMapped
        }
    }
}
