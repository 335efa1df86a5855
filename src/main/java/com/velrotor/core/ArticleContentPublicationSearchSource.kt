/*
 * Keeps a list of article keys, matched by a search query, in sync with one configuration node,
 * and publishes it as this source's data. It subscribes to that node's child changes. When
 * `publicationKey` changes, it loads the articles of the feed derived from the key. When `query`
 * changes, it filters the loaded articles by a case-insensitive match on title or body. A query
 * that arrives before any articles are loaded is held in `pendingQuery` and run once the feed
 * callback delivers articles. `lastExecutedQuery` suppresses repeat searches, and it is cleared
 * when the key changes so the same query runs again on the new articles.
 */
package com.velrotor.core

import com.velrotor.core.util.StringValueEnum.AbstractCompanion
import com.velrotor.core.db.ArticleContent
import com.velrotor.core.publication.PublicationKey
import com.velrotor.core.util.ProgressIndicatorUtility
import com.velrotor.core.util.StringValueEnum
import kotlin.random.Random
import kotlin.random.nextUInt

class ArticleContentPublicationSearchSource (name: String, private val queryNodeId: String): DataVerseSource(name, mapOf()) {
    /**
     * The random unsigned suffix makes it unlikely that two sources with the same name share a
     * subscriber id.
     */
    private val subscriberId = "${name}${Random.nextUInt()}"
    protected var query = ""
    protected var publicationKey = ""
    protected var articles = listOf<ArticleContent>();
    private var pendingQuery = "";
    private var lastExecutedQuery = ""

    enum class Status(override val stringValue: String) : StringValueEnum {
        READY("ready"),
        SEARCHING("searching");

        companion object : AbstractCompanion<Status>(values())
    }

    init {
        _initShared()
    }

    private fun _initShared() {
        Core.log("ArticleContentPublicationSearchSource: $name $queryNodeId")
        Core.configurationCore.subscribeToChildChanges(queryNodeId, subscriberId, this::propertiesUpdated)
        lastExecutedQuery = ""
    }

    fun propertiesUpdated(properties: List<String>) {
        if (properties.contains("publicationKey")) {
            (Core.configurationCore.configurationWithId(queryNodeId)?.get("publicationKey") as? String)?.let {
                Core.log("ArticleContentPublicationSource: publicationKey: $it")
                // `let` is inline, so this `return` exits `propertiesUpdated` itself; a `query`
                // change delivered in the same call is then skipped too.
                if (it == "__UNDEFINED__") {
                    return
                }
                val pk = PublicationKey.fromUrlValue(it)
                // The parsed key is compared in its string form, so a URL value that parses to the
                // current key does not reload the feed.
                if (pk.toString() != this.publicationKey) {
                    this.publicationKey = pk.toString()
                    // Carries the last executed query over so it reruns against the new feed; if
                    // nothing ran yet, any existing pending query is kept.
                    pendingQuery = lastExecutedQuery.ifBlank { pendingQuery }
                    lastExecutedQuery = ""
                    // For example, customer 7 and catalog 3 give the feed name "cc_7_3".
                    val n = "cc_${pk.customer}_${pk.catalog}"
                    Core.log("ArticleContentPublicationSource: updating feed: $n")
                    Core.articleCore.lookupArticlesByFeed(n) { articles ->
                        this.articles = articles
                        Core.log("ArticleContentPublicationSource: updating feed: $n got: ${this.articles.size}")
                        if (pendingQuery.isNotBlank()) {
                            search(pendingQuery)
                            pendingQuery = ""
                        }
                    }
                }
            }
        }
        if (properties.contains("query")) {
            (Core.configurationCore.configurationWithId(queryNodeId)?.get("query") as? String)?.let {
                when {
                    // A feed that loaded zero articles also defers the query, so it waits for the
                    // next feed load.
                    articles.isEmpty() -> pendingQuery = it
                    else -> search(it)
                }
            }
        }
    }

    private fun search(query: String) {
        val hits = mutableListOf<String>()
        Core.log("ArticleContentPublicationSource: search: $query")
        // A blank query publishes nothing, so the previous data stays and the progress indicator
        // is not switched off.
        if (query.isBlank()) {
            return
        }
        // Skips the search when the new query equals the last executed one,
        // leaving the previous hits published.
        if (query == lastExecutedQuery) {
            Core.log("ArticleContentPublicationSource: search: $query unchanged from $lastExecutedQuery")
            return
        }
        lastExecutedQuery = query
        for (a in articles) {
            // For example, the query "rot" matches an article titled "Rotor" because case is
            // ignored.
            if (a.title.contains(query, ignoreCase = true) || a.body.contains(query, ignoreCase = true)) {
                hits.add(a.key)
            }
        }
        Core.log("ArticleContentPublicationSource: using: $query got ${hits.size}")
        this.setData(Status.READY, hits)
    }

    private fun setData(status: Status) {
        setData(status, emptyList())
    }
    /**
     * Publishes only the keys of matching articles, not the articles themselves, and hides the
     * progress indicator after each publish.
     */
    private fun setData(status: Status, articles: List<String>) {
        this.data = (mapOf("status" to status.toString(), "articles" to articles))
        ProgressIndicatorUtility.toggleProgressIndicator(false)
    }
}
