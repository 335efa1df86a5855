/*
 * Indexes article hotspots by refId and pairs each refId with an article key in both directions.
 * Callers can then go from a hotspot, an article or a key to the pages that article covers. The
 * context is built once through the companion and afterwards only serves lookups.
 * ArticleSpreadData wraps the hotspots for one refId and derives their distinct pages in hotspot
 * order.
 */
package com.velrotor.core.publication

import com.velrotor.core.Core
import com.velrotor.core.db.ArticleContent

class ArticlePublicationContext private constructor(
    private val articlePageHotspotsByRefId: Map<String, List<ArticlePageHotspot>>,
    private val articleKeyByRefId: Map<String, String>,
    private val articleRefIdByKey: Map<String, String>,
) {
    fun getArticleKeyByRefId(refId: String): String? = articleKeyByRefId[refId]
    fun getArticleRefIdByKey(key: String): String? = articleRefIdByKey[key]

    fun getArticleKey(articlePageHotspot: ArticlePageHotspot): String? = getArticleKeyByRefId(articlePageHotspot.refId)

    /**
     * Null when the article has no spreadRefId or when no hotspot carries that refId.
     */
    fun getSpreadData(article: ArticleContent): ArticleSpreadData? = article.spreadRefId?.let { getSpreadDataByRefId(it) }

    /**
     * Maps the key to a refId through the reverse map, then the refId to its hotspots; the result
     * is null if either step misses.
     */
    fun getSpreadDataByKey(key: String): ArticleSpreadData? {
        return getArticleRefIdByKey(key)?.let { refId -> getSpreadDataByRefId(refId) }
    }

    fun getSpreadDataByRefId(refid: String): ArticleSpreadData?
    {
        // Creates a new ArticleSpreadData on each call.
        return articlePageHotspotsByRefId[refid]?.let { ArticleSpreadData(it) }
    }

    class ArticleSpreadData(val articlePageHotspots: List<ArticlePageHotspot>) {
        val pages: List<Int> by lazy {
            articlePageHotspots.map { it.page }.distinct()
        }
        /**
         * mainPage reads pages during construction, so the lazy list is computed at once; for
         * example, hotspots on pages 4, 5, 4 give pages [4, 5] and mainPage 4.
         */
        val mainPage: Int? = pages.firstOrNull()
    }

    companion object {
        fun build(
                articlePageHotspots: List<ArticlePageHotspot>,
                articles: List<ArticleContent>):
            ArticlePublicationContext {
            // Groups hotspots by refId while keeping their input order, so every stored list is
            // non-empty.
            val m1 = mutableMapOf<String,MutableList<ArticlePageHotspot>>()
            for (ref in articlePageHotspots) {
                val refId = ref.refId
                val l = m1.getOrPut(refId) { mutableListOf() }
                l.add(ref)
            }
            val m2 = mutableMapOf<String,String>()
            val m3 = mutableMapOf<String,String>()
            // Articles without a spreadRefId are skipped. On a duplicate key or refId the conflict
            // is logged, and the later article wins in each map.
            for (article in articles) {
                val refId = article.spreadRefId
                if (refId == null) {
                    continue
                }
                val key = article.key
                if (m3.containsKey(key)) {
                    Core.errorLog("Article key conflict: $key")
                }
                if (m2.containsKey(refId)) {
                    Core.errorLog("Article refId conflict: $refId")
                }
                m3[key] = refId
                m2[refId] = key
            }
            return ArticlePublicationContext(
                m1,
                m2.toMap(),
                m3.toMap(),
            )
        }

        /**
         * Keeps only ArticlePageHotspot instances and ignores every other hotspot type.
         */
        fun buildFromArbitraryPageHotspots(pageHotspots: List<PageHotspot>, articles: List<ArticleContent>): ArticlePublicationContext {
            return build(
                articlePageHotspots = pageHotspots.filterIsInstance<ArticlePageHotspot>(),
                articles = articles,
            )
        }

        /**
         * Uses the page hotspots of the full publication data.
         */
        fun buildFromArbitraryPageHotspots(fullPublicationData: FullPublicationData, articles: List<ArticleContent>): ArticlePublicationContext {
            return buildFromArbitraryPageHotspots(fullPublicationData.pageHotspots, articles)
        }
    }
}
