/*
 * Builds a data source from a configuration map, then looks up a feed's articles, turns each one
 * into a string and publishes an ordered string list as its data. createFromConfiguration checks
 * the map and builds the filter, the mapper and the output settings. Construction calls
 * refreshAction at once, and the lookup callback handleLookupResult filters, maps, counts and
 * orders the strings before assigning data. Strings named in stringsOrder come first in that
 * order, each repeated by its count. If otherStrings is configured, the remaining strings are
 * sorted and placed before or after them; otherwise they are dropped.
 */
package com.velrotor.core

import com.velrotor.core.article.ArticleCategoryMapper
import com.velrotor.core.article.ArticleFilter
import com.velrotor.core.article.ArticleMapper
import com.velrotor.core.db.ArticleContent
import com.velrotor.core.util.StringValueEnum

class ArticleStringsSource(
    name: String,
    val feed: String,
    val term: String?,
    val filter: ArticleFilter?,
    val mapper: ArticleMapper<String>,
    val grouping: Boolean,
    val output: Output,
) : DataVerseSource(name, emptyMap()) {

    /**
     * stringsOrder lists the strings to emit, in that order; otherStrings decides what happens to
     * every mapped string that is not in that list.
     */
    data class Output(
        val stringsOrder: List<String>,
        val otherStrings: OtherStrings?,
    ) {
        data class OtherStrings(
            val placement: Placement,
            val orderDescending: Boolean,
        ) {
            enum class Placement(override val stringValue: String) : StringValueEnum {
                BEFORE(stringValue = "before"),
                AFTER(stringValue = "after");
                companion object : StringValueEnum.AbstractCompanion<Placement>(values())
            }
        }
    }

    companion object {
        @Suppress("unused")
        fun createFromConfigurationOrNull(name: String, map: Map<String, Any?>): ArticleStringsSource? {
            // Same as createFromConfiguration, but any failure is logged as a stack trace and
            // turned into null instead of being thrown.
            val source = try {
                createFromConfiguration(name, map)
            } catch (e: Exception) {
                Core.errorLog(e.stackTraceToString())
                null
            }
            return source
        }

        fun createFromConfiguration(name: String, map: Map<String, Any?>): ArticleStringsSource {
            val feed = map["feed"]
            val term = map["term"]
            val equalToFilters = map["equalToFilters"]
            val notEqualToFilters = map["notEqualToFilters"]
            val mapperType = map["mapperType"]
            val mapperConfig = map["mapperConfig"]
            val grouping = map["grouping"]
            val output = map["output"]
            // feed, grouping, mapperType, mapperConfig and output are required with these exact
            // types, while term and both filter maps may be absent. Because configError returns
            // Nothing, the values are smart-cast to their checked types after this block.
            if (
                feed !is String || (term != null && term !is String) ||
                (equalToFilters != null && equalToFilters !is Map<*, *>) ||
                (notEqualToFilters != null && notEqualToFilters !is Map<*, *>) ||
                grouping !is Boolean || mapperType !is String || mapperConfig !is Map<*, *> || output !is Map<*, *>
            ) {
                configError("Incompatible or missing arguments")
            }
            // A filter is built even when both filter maps are null, so handleLookupResult always
            // passes articles through filterArticles.
            @Suppress("UNCHECKED_CAST")
            val filter = ArticleFilter(
                equalToFilters as Map<String, Any?>?,
                notEqualToFilters as Map<String, Any?>?,
            )

            @Suppress("UNCHECKED_CAST")
            val mapper = createMapper(mapperType, mapperConfig = mapperConfig as Map<String, Any?>)

            @Suppress("UNCHECKED_CAST")
            output as Map<String, Any?>
            val stringsOrder = output["stringsOrder"]
            val otherStrings = output["otherStrings"]
            if (stringsOrder !is List<*> || (otherStrings != null && otherStrings !is Map<*, *>)) {
                configError("Incompatible or missing arguments in output map")
            }

            // Entries that are not strings are dropped without an error, so [1, "a"] becomes
            // ["a"].
            @Suppress("UNCHECKED_CAST")
            val stringOrderList = (stringsOrder as List<*>).mapNotNull { it as? String }

            @Suppress("UNCHECKED_CAST")
            val otherStringsMap = otherStrings as Map<String, Any?>?
            val otherStringsActual = if (otherStringsMap != null) {
                val otherStringsPlacement = otherStringsMap["placement"]
                val otherStringsOrder = otherStringsMap["order"]
                if (otherStringsPlacement !is String || otherStringsOrder !is String) {
                    configError("Incompatible or missing arguments in output.otherStrings map")
                }
                // Any order value other than "descending" or "desc" gives ascending order, for
                // example "asc".
                Output.OtherStrings(
                    placement = Output.OtherStrings.Placement.fromStringValue(otherStringsPlacement),
                    orderDescending = (otherStringsOrder == "descending" || otherStringsOrder == "desc"),
                )
            } else null

            return ArticleStringsSource(
                name = name,
                feed = feed,
                term = term,
                filter = filter,
                mapper = mapper,
                grouping = grouping,
                output = Output(
                    stringsOrder = stringOrderList,
                    otherStrings = otherStringsActual,
                ),
            )
        }

        /**
         * Returning Nothing lets the validation checks above end a branch and keep the smart
         * casts.
         */
        private fun configError(message: String): Nothing =
            throw IllegalArgumentException(
                "${ArticleStringsSource::class.simpleName} config: $message Cannot instantiate."
            )

        /**
         * "category" is the only mapper type accepted; any other name fails the configuration.
         */
        private fun createMapper(mapperType: String, mapperConfig: Map<String, Any?>): ArticleMapper<String> =
            when (mapperType) {
                "category" -> ArticleCategoryMapper.createFromConfiguration(mapperConfig)
                else -> configError("Unknown mapper type '$mapperType'")
            }
    }

    /**
     * data starts empty and stays empty until the first lookup calls back.
     */
    init {
        data = emptyList<Any>()
        refreshAction()
    }

    override fun refreshAction() {
        // A local copy lets the null check narrow term for the category lookup.
        val term = term
        if (term == null) {
            Core.articleCore.lookupArticlesByFeed(feed, ::handleLookupResult)
        } else {
            Core.articleCore.lookupArticlesByFeedAndCategory(feed, term, ::handleLookupResult)
        }
    }

    private fun handleLookupResult(articles: List<ArticleContent>) {
        val filteredArticles = filter?.filterArticles(articles) ?: articles
        val mapFunction = mapper::mapArticle
        val strings = mapFunction.let {
            // With grouping, the results go into a set, so each distinct string appears once; for
            // example ["a","b","a"] becomes {a, b}. Without grouping, there is one entry per
            // article.
            if (grouping) filteredArticles.mapTo(mutableSetOf(), it) else filteredArticles.map(it)
        }
        // Only configured strings get a counter, so computeIfPresent below ignores strings that
        // are not in stringsOrder.
        val stringsCountMap = mutableMapOf<String, Int>()
        output.stringsOrder.forEach {
            stringsCountMap[it] = 0
        }
        strings.forEach {
            stringsCountMap.computeIfPresent(it) { _, count -> count + 1 }
        }
        val configuredList = mutableListOf<String>()
        // With stringsOrder [x, y] and strings [y, x, y, z], this builds [x, y, y]. A string
        // listed twice in stringsOrder is emitted its full count for each listing.
        output.stringsOrder.forEach { string ->
            val count = stringsCountMap[string]
            if (count != null) {
                repeat(count) {
                    configuredList.add(string)
                }
            }
        }
        val otherStringsConfig = output.otherStrings
        val outputStrings = if (otherStringsConfig == null) {
            configuredList
        } else {
            val configuredStringsSet = output.stringsOrder.toSet()
            // Unconfigured strings keep their duplicates unless grouping removed them. In the
            // example above, with AFTER and ascending order, the output is [x, y, y, z].
            val otherStringsNotConfigured = strings.filter { it !in configuredStringsSet }
            val otherStringsSorted = if (otherStringsConfig.orderDescending) {
                otherStringsNotConfigured.sortedDescending()
            } else {
                otherStringsNotConfigured.sorted()
            }
            when (otherStringsConfig.placement) {
                Output.OtherStrings.Placement.BEFORE -> otherStringsSorted + configuredList
                Output.OtherStrings.Placement.AFTER -> configuredList + otherStringsSorted
            }
        }
        Core.log("Setting article strings: $outputStrings")
        // Assigning data publishes the result and replaces the previous list completely.
        data = outputStrings
    }
}
