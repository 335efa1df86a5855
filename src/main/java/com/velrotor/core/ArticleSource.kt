/*
 * Keeps a list of stored articles for one feed, filtered and sorted, as this source's data. It
 * holds either the full articles or only their keys. readParameters is the entry point: it sets
 * the feed, category term, environment and sort order, then calls refreshAction. refreshAction
 * looks up the local store, and when no poll interval is set it also loads the feed and looks up
 * the store again. An environment subscription can switch the feed at runtime, and
 * prepareForRemoval undoes both the subscription and the poller registration.
 */
package com.velrotor.core

import com.velrotor.core.ArticleCore.ArticleLoadException
import com.velrotor.core.ArticleCore.LoadArticlesParameters
import com.velrotor.core.article.ArticleCategoryMapper
import com.velrotor.core.article.ArticleFeedPollerManager
import com.velrotor.core.article.ArticleFilter
import com.velrotor.core.article.ArticleMapper
import com.velrotor.core.article.GenericValueFilter
import com.velrotor.core.db.ArticleContent
import com.velrotor.core.db.ArticleContentSorting
import kotlinx.datetime.Clock
import kotlin.random.Random
import kotlin.random.nextUInt

/**
 * The constructor only stores the settings; the feed and environment come later through
 * readParameters. teasers and limit go into the load parameters, and a positive pollFeedInterval
 * hands loading over to a registered poller.
 */
class ArticleSource(
    name: String,
    val tenant: String?,
    var teasers: Boolean,
    var limit: Int = 200,
    val pollFeedInterval: Int = 0,
    val filter: ArticleFilter? = null,
    val mapper: ArticleMapper<String>? = null,
    val mappedValueFilter: GenericValueFilter? = null

) : DataVerseSource(name, mapOf()) {
    /**
     * Built from this class and the source name; putPoller and removePoller both use this same
     * key.
     */
    val pollerKey = ArticleFeedPollerManager.PollerKey(ArticleSource::class, name)
    /**
     * A random unsigned suffix is added to the name. The same id is used to subscribe and to
     * unsubscribe.
     */
    val subscriberId = name + Random.nextUInt()
    /**
     * While this is empty, refreshAction returns at once and registerPoller does nothing.
     */
    var feed = ""
    /**
     * When true, data holds the ArticleContent objects; otherwise it holds only their keys.
     */
    var fullContent = false
    /**
     * When null, articles are looked up by feed alone; when set, by feed and category.
     */
    var term: String? = null
    var environmentId: String? = null
    /**
     * Stops subscribeToEnvironment from registering a second callback.
     */
    var subscribedToEnvironment = false

    /**
     * A missing priority counts as 0. Example: with now = 100000 the cutoff is 56800. Articles
     * published at 60000 (priority 1) and 90000 (priority 0) are both recent, so priority 1 comes
     * first. If the first had been published at 50000, only time would count and 90000 would come
     * first.
     */
    val publishedWithPriorityOrder = Comparator<ArticleContent> { it1, it2 ->
        val prio2 = it2.data["priority"] as Long? ?: 0
        val prio1 = it1.data["priority"] as Long? ?: 0
        when {
            // Two articles that were both published within the last 12 hours (12 * 60 * 60
            // = 43200 seconds) are ordered by priority first. Otherwise only publish time counts.
            // The clock is read again on every comparison.
            (Clock.System.now().epochSeconds - (12 * 60 * 60)).let { it1.published > it && it2.published > it } -> when {
                prio2 > prio1 -> 1 //Higher descending priority should be before lower priority.
                prio2 < prio1 -> -1
                else -> it2.published.compareTo(it1.published) // Later published before earlier published
            }
            else -> it2.published.compareTo(it1.published) // Later published before earlier published
        }
    }

    /**
     * Sorts by descending priority, and breaks ties by ascending spreadPage, where a missing page
     * counts as 0. Example: two priority-2 articles on pages 4 and 1 come out as 1 then 4.
     */
    val priorityWithPageOrder = Comparator<ArticleContent> { it1, it2 ->
        val prio2 = it2.data["priority"] as Long? ?: 0
        val prio1 = it1.data["priority"] as Long? ?: 0
        when {
            prio2 > prio1 -> 1 //Higher descending priority should be before lower priority.
            prio2 < prio1 -> -1
            else -> {
                val pg1 = it1.spreadPage?: 0
                val pg2 = it2.spreadPage ?: 0
                pg1.compareTo(pg2)
            }
        }
    }

    /**
     * Read with !! in handleLookupResult, so it must be set before any lookup result arrives.
     */
    var order: Comparator<ArticleContent>? = null


    /**
     * A name containing "EPaper" always gets page order, even over an "order" parameter read just
     * above. Any other name keeps a parsed order and falls back to publish-time order only if none
     * was set.
     */
    init {
        // Starts with empty data until the first lookup completes.
        data = listOf<Any>()
        if (parameters.isNotEmpty()) {
            readParameters(parameters)
        }
        if (name.contains("EPaper"))
        {
            order = priorityWithPageOrder
        }

        if (order==null)
        {
            order = publishedWithPriorityOrder

        }
    }

    /**
     * Reports valid even while data is still empty.
     */
    override fun hasValidData() = true

    /**
     * Only keys that are present with usable values change state, so an absent key leaves the
     * current value as it is. The method always ends by refreshing, even when nothing changed.
     */
    fun readParameters(newParameters: Map<String, Any?>) {
        newParameters["feed"]?.let { feedParameter ->
            if (feedParameter is String && feedParameter.isNotEmpty()) {
                feed = feedParameter
                registerPoller()
            }
        }

        // Accepts the string "true" or a Boolean. Any other string, including "false", leaves the
        // flag unchanged.
        newParameters["fullContent"]?.let { fullContent ->
            if (fullContent == "true") {
                this.fullContent = true
            } else if (fullContent is Boolean) {
                this.fullContent = fullContent
            }
        }

        newParameters["term"]?.let { term ->
            if (term is String && term.isNotEmpty()) {
                this.term = term
            }
        }

        newParameters["environment"]?.let {
            if (it is String && it.isNotEmpty()) {
                environmentId = it
                subscribeToEnvironment()
            }
        }

        newParameters["order"]?.let {
            if (it is String &&
                it.isNotEmpty()
            ) {
                // For example, "a,b" becomes ["a","b"]. If the builder returns null, the previous
                // comparator is kept.
                val order = it.split(',')
                if (order.isNotEmpty()) {

                    this.order =
                        ArticleContentSorting.buildComparatorFromConfigurationOrNull(order) ?: this.order
                }
            }
        }

        // Load initial data
        refreshAction()
    }


    /**
     * Subscribes at most once. When "available" is among the changed properties, the callback
     * reads <environmentId>.available.available and takes the first Provisional. It builds the
     * feed from it, for example customer "x" and catalog "y" give "cc_x_y", then re-registers the
     * poller and refreshes.
     */
    private fun subscribeToEnvironment() {
        environmentId?.let { environmentId ->
            if (subscribedToEnvironment) return@let

            subscribedToEnvironment = true
            val configurationCore = Core.configurationCore
            configurationCore.subscribeToChildChanges(
                id = environmentId,
                subscriberId = subscriberId,
                callback = { changedProperties ->
                    if (changedProperties.contains("available")) {
                        Core.configurationCore.valueAtPath("${this@ArticleSource.environmentId}.available.available")
                            ?.let { value ->
                            Provisional.asProvisionals(value).firstOrNull()?.let {
                                val newFeed = "cc_${(it.customer)}_${(it.catalog)}"

                                feed = newFeed
                                registerPoller()

                                Core.log("subscribeToEnvironment(${this@ArticleSource.environmentId}) on '$name'/'$feed' before refreshAction")
                                refreshAction()
                            }
                        }
                    }
                }
            )
        }
    }

    /**
     * Nothing is registered if the poll interval is not positive, the feed is empty, or the load
     * parameters cannot be built.
     */
    private fun registerPoller() {
        if (pollFeedInterval <= 0 || feed.isEmpty()) {
            return // No polling
        }

        val loadParameters = createLoadArticlesParametersOrNull() ?: return
        ArticleFeedPollerManager.putPoller(pollerKey, loadParameters, pollFeedInterval)
    }

    override fun refreshAction() {
        Core.log("refreshAction on feed '$name'/'$feed'")

        if (feed.isEmpty()) return

        // returnContent's callback ignores its result, so the load from the server runs whether or
        // not the store already had articles.
        if (pollFeedInterval == 0) {
            // Without polling, return database content first, then load articles from the server.
            returnContent { _ ->
                createLoadArticlesParametersOrNull()?.let {
                    loadContent(it)
                }
            }
        } else {
            // If articles are loaded from background service, just return database content.
            returnContent()
        }
    }

    /**
     * Server loads always ask for UPDATED order, whatever comparator sorts the data locally. Only
     * ArticleLoadException is turned into null; any other exception propagates.
     */
    private fun createLoadArticlesParametersOrNull(): LoadArticlesParameters? {
        return try {
            Core.articleCore.createLimitParameters(
                tenant = tenant,
                feed = feed,
                teasers = teasers,
                order = LoadArticlesParameters.Order.UPDATED,
                limit = limit
            )
        } catch (articleException: ArticleLoadException) {
            Core.errorLog("ArticleSource $name error creating article load parameters: $articleException")
            null
        }
    }

    /**
     * On success the store is read again through returnContent with no callback. On failure the
     * current data stays as it was.
     */
    private fun loadContent(parameters: LoadArticlesParameters) {
        Core.log("loadContent($parameters) on '$name'")
        Core.articleCore.loadArticles(parameters) { success ->
            if (success) returnContent() else {
                Core.errorLog("ArticleSource $name failed to refresh articles! Will not update data.")
            }
        }
    }

    private fun returnContent(
        resultCallback: ((Boolean) -> Unit)? = null
    ) {
        val doHandleLookupResult = { articles: List<ArticleContent> ->
            handleLookupResult(articles, resultCallback)
        }
        // Copied into a local value so that it can be smart-cast to non-null, and so that a later
        // change to term does not affect this lookup.
        val currentTerm = term
        if (currentTerm != null) {
            // Filter by feed and category
            Core.articleCore.lookupArticlesByFeedAndCategory(
                feed = feed,
                category = currentTerm,
                callback = doHandleLookupResult
            )
        } else {
            // Lookup all articles on a feed
            Core.articleCore.lookupArticlesByFeed(
                feed = feed,
                callback = doHandleLookupResult
            )
        }
    }

    /**
     * Runs filtering, sorting and publishing in that order. resultCallback receives true only when
     * the published list is non-empty.
     */
    private fun handleLookupResult(articles: List<ArticleContent>, resultCallback: ((Boolean) -> Unit)?) {
        // Filter data
        val articleList = filterArticles(articles)

        // Sort data
        val sortedData = try {
            // Any exception here, including a null order or a failed priority cast inside a
            // comparator, is logged, and the filtered list is then used unsorted.
            articleList.sortedWith(order!!)
        } catch(e: Exception) {
            Core.errorLog("ArticleSource $name failed to sort. $e")
            articleList.toList()
        }

        // Return Data to caller
        val empty = if (fullContent) {
            data = sortedData
            sortedData.isEmpty()
        } else {
            // For example, with fullContent false, two sorted articles with keys "k1" and "k2"
            // publish data = ["k1","k2"].
            val contentKeys = sortedData.map { it.key }
            data = contentKeys
            contentKeys.isEmpty()
        }
        resultCallback?.invoke(!empty)
    }

    /**
     * The raw filter runs first. The mapped-value step runs only when both mapper and
     * mappedValueFilter exist; if either is missing, the other is not used.
     */
    private fun filterArticles(articles: List<ArticleContent>): List<ArticleContent> {
        val articleList = filter?.filterArticles(articles) ?: articles

        // Run mapper, if available, and use a mapped value filter, if present
        return if (mapper != null && mappedValueFilter != null) {
            val filteredList = mutableListOf<ArticleContent>()
            articleList.forEach {
                val mappedValue = mapper.mapArticle(it)
                if (mappedValueFilter.filter(mappedValue)) {
                    filteredList.add(it)
                }
            }
            filteredList
        } else {
            articleList
        }
    }

    /**
     * Unsubscribes whenever environmentId is set, and always asks the manager to remove the poller
     * key.
     */
    override fun prepareForRemoval() {
        Core.log("prepareForRemoval() on $name'/'$feed'")

        environmentId?.let {
            Core.configurationCore.unsubscribeToChildChanges(it, subscriberId)
        }

        ArticleFeedPollerManager.removePoller(pollerKey)
    }

    companion object {
        /**
         * createFromConfiguration uses the literals 200 and 0 for the same defaults.
         */
        const val DEFAULT_LIMIT = 200
        const val DEFAULT_POLL_FEED_INTERVAL = 0

        /**
         * Any exception, including configuration errors, is logged as a stack trace and becomes
         * null.
         */
        fun createFromConfigurationOrNull(name: String, map: Map<String, Any?>): ArticleSource? {
            return try {
                createFromConfiguration(name, map)
            } catch (error: Exception) {
                Core.errorLog(error.stackTraceToString())
                null
            }
        }

        /**
         * Validates the types, builds the optional filter, mapper and mapped-value filter, and
         * clamps the numbers. It then creates the instance and passes only feed and environment to
         * readParameters, which triggers the first refresh.
         */
        fun createFromConfiguration(name: String, configuration: Map<String, Any?>): ArticleSource {
            // Check essential fields
            val dTenant = configuration["tenant"]
            val dTeasers = configuration["teasers"]

            // Check optional fields
            val dLimit = configuration["limit"]
            val dPollFeedInterval = configuration["pollFeedInterval"]

            // Check optional raw filter fields
            val equalTo = configuration["equalToFilters"]
            val notEqualTo = configuration["notEqualToFilters"]

            // Check optional mapped value fields
            val mapperType = configuration["mapperType"]
            val mapperConfig = configuration["mapperConfig"]
            val mappedValueEqualTo = configuration["mappedValueEqualTo"]
            val mappedValueNotEqualTo = configuration["mappedValueNotEqualTo"]

            // tenant may be null, and teasers is required and must be a Boolean. The other checked
            // fields may be absent or of the given type. The mapped-value fields are not
            // type-checked and accept any value.
            if (
                dTenant !is String?
                || dTeasers !is Boolean
                || dLimit !is Number? && dLimit != null
                || dPollFeedInterval !is Number? && dPollFeedInterval != null

                || equalTo !is Map<*, *>? && equalTo != null
                || notEqualTo !is Map<*, *>? && notEqualTo != null

                || mapperType !is String? && mapperType != null
                || mapperConfig !is Map<*, *>? && mapperConfig != null
            ) {
                configError("Incompatible or missing arguments!")
            }

            // Safe to unwrap, we already checked the type
            @Suppress("UNCHECKED_CAST")
            val filter = if (equalTo == null && notEqualTo == null) {
                null
            } else {
                ArticleFilter(
                    equalToFilters = equalTo as Map<String, Any?>?,
                    notEqualToFilters = notEqualTo as Map<String, Any?>?
                )
            }
            // A mapper is created only when both the type and the config are given; if just one of
            // them is present, it is ignored.
            val mapper = if (mapperType != null && mapperConfig != null) {
                @Suppress("UNCHECKED_CAST")
                createMapper(
                    type = mapperType as String,
                    configMap = mapperConfig as Map<String, Any?>
                )
            } else {
                null
            }

            // A filter is built if either value is present; the missing side is passed as null.
            val mappedValueFilter = if (mappedValueEqualTo == null && mappedValueNotEqualTo == null) {
                null
            } else {
                GenericValueFilter(
                    equalTo = mappedValueEqualTo,
                    notEqualTo = mappedValueNotEqualTo
                )
            }

            // Converts with toInt and falls back to the default for null or for values that fail
            // isValid. Example: 12.7 becomes 12.
            fun Number?.toIntCheck(default: Int, isValid: (Int) -> Boolean): Int {
                return this?.toInt()?.let { if (isValid(it)) it else default } ?: default
            }

            // 0 turns polling off; values from 1 to 9 fall back to 0, so 5 gives 0 and 30 stays
            // 30.
            val pollFeedInterval = dPollFeedInterval.toIntCheck(0) { it == 0 || it >= 10 }
            // Out-of-range values such as 0 or 1500 become 200.
            val limit = dLimit.toIntCheck(200) { it in 1..999 }

            // Create instance
            val instance = ArticleSource(
                name = name,
                tenant = dTenant as String?,
                teasers = dTeasers as Boolean,
                limit = limit,
                pollFeedInterval = pollFeedInterval,
                filter = filter,
                mapper = mapper,
                mappedValueFilter = mappedValueFilter
            )

            // (re)Load dynamic parameters. This also loads the data.
            instance.readParameters(
                newParameters = mapOf(
                    "feed" to configuration["feed"],
                    "environment" to configuration["environment"],
                )
            )

            return instance
        }

        /**
         * Returns Nothing, so a call can stand in any branch. The message reads "ArticleSource
         * config: <message> Cannot instantiate."
         */
        private fun configError(message: String): Nothing {
            throw IllegalArgumentException("${ArticleSource::class.simpleName} config: $message Cannot instantiate.")
        }

        /**
         * "category" is the only known type; any other value throws through configError.
         */
        private fun createMapper(type: String, configMap: Map<String, Any?>): ArticleMapper<String> = when (type) {
            "category" -> ArticleCategoryMapper.createFromConfiguration(configMap)
            else -> configError("Unknown mapper type '$type'")
        }
    }
}
