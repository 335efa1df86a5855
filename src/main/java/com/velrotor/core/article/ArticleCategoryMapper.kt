/*
 * Turns an article into one category string from its first category, using a lookup map and
 * fallbacks, and builds such mappers from loosely typed configuration. The OrNull factory gives
 * null wherever validation fails.
 */
package com.velrotor.core.article

import com.velrotor.core.db.ArticleContent

class ArticleCategoryMapper(
    val map: Map<String, String>,
    val default: String?,
    val absent: String?
): ArticleMapper<String> {
    override fun mapArticle(article: ArticleContent): String {
        // Example: categories ["x"] with no "x" in map and default null yields "x"; empty
        // categories with absent and default both null yields "".
        return article.categories.firstOrNull()?.let { category ->
            map[category] ?: default ?: category
        } ?: absent ?: default ?: ""
    }

    companion object {
        fun createFromConfigurationOrNull(configurationMap: Map<String, Any?>): ArticleCategoryMapper? {
            return try {
                createFromConfiguration(configurationMap)
            } catch(e: Exception) {
                // Any exception, including the IllegalArgumentException thrown below, becomes
                // null.
                null
            }
        }

        fun createFromConfiguration(configurationMap: Map<String, Any?>): ArticleCategoryMapper {
            val map = configurationMap["map"]
            val default = configurationMap["default"]
            val absent = configurationMap["absent"]

            // "map" is required; "default" and "absent" may be missing or null, otherwise they
            // must be strings.
            if(
                (map !is Map<*, *>) ||
                (default != null && default !is String) ||
                (absent != null && absent !is String)
            ) {
                throw IllegalArgumentException("Incompatible or missing arguments for ${ArticleCategoryMapper::class.simpleName}! Cannot instantiate.")
            }

            // Checks every entry so the unchecked cast below matches the map's actual contents.
            val invalidKeysOrValues = map.any { entry ->
                entry.key !is String || entry.value !is String
            }

            if(invalidKeysOrValues) {
                throw IllegalArgumentException("Both keys and values must be strings in ${ArticleCategoryMapper::class.simpleName} map! Cannot instantiate.")
            }

            @Suppress("UNCHECKED_CAST")
            return ArticleCategoryMapper(
                map = map as Map<String, String>,
                default = default as? String,
                absent = absent as? String
            )
        }
    }
}
