/*
 * Supplies a data source whose value is a map holding a publication's sections, each tagged with
 * the keys of the articles on its pages. A publication key is given directly or read from a
 * watched configuration path. It is looked up asynchronously, its sections become mutable maps,
 * and articles from the matching feed are attached before updateValue publishes the shared result
 * map. A provisional list at a second watched path feeds the same enrichment, and both
 * subscriptions use one subscriber id that prepareForRemoval unsubscribes.
 */
package com.velrotor.core

import com.velrotor.core.Core.Companion.articleCore
import com.velrotor.core.Core.Companion.configurationCore
import com.velrotor.core.Core.Companion.errorLog
import com.velrotor.core.Core.Companion.log
import com.velrotor.core.Core.Companion.publicationCore
import com.velrotor.core.publication.PublicationKey
import kotlin.random.Random

class PublicationSource(name: String, val publicationParameters: Map<String, Any?>) : DataVerseSource(name, null) {

    /**
     * Gives each instance its own id for subscribing and later unsubscribing both watched nodes.
     */
    private val subscriberId = "PublicationSource" + Random.nextInt()
    private var publicationKeyAt = ""
    private var publicationKeyNode = ""
    private var provisionalListAt = ""
    private var provisionalListNode = ""
    /**
     * Set when updateValue assigns new data and reset by pauseAction; hasValidData reports it.
     */
    private var dataIsUpdated = false
    /**
     * Shared output map: fetchPublication clears it, while the provisional path only overwrites
     * its sections entry.
     */
    private val result = mutableMapOf<String, Any?>()

    init {
        readParameters(publicationParameters)
    }

    override fun prepareForRemoval() {
        configurationCore.unsubscribeToChildChanges(publicationKeyNode, subscriberId)
        configurationCore.unsubscribeToChildChanges(provisionalListNode, subscriberId)
    }

    fun readParameters(newParameters: Map<String, Any?>) {

        (configurationCore.getOptionProperty("publicationKey", newParameters))?.let { publicationKey ->
            if (publicationKey is String) {
                this.fetchPublication(publicationKey)
            }
        }

        newParameters["publicationKeyAt"]?.let { path ->
            if (path is String) {
                publicationKeyAt = path
                // A path such as settings.current.key watches node settings and reads current.key
                // inside it; a path with no dot makes node and inner path both the whole string,
                // so no subscription is made.
                publicationKeyNode = path.substringBefore('.')
                val publicationKeyPath = path.substringAfter('.')
                if (publicationKeyNode != publicationKeyPath) {
                    configurationCore.subscribeToChildChanges(publicationKeyNode, subscriberId) { changedKeys ->
                        val key = when (publicationKeyPath.contains('.')) {
                            false -> publicationKeyPath
                            true -> publicationKeyPath.substringBefore('.')
                        }
                        if (changedKeys.contains(key)) {
                            configurationCore.configurationWithId(publicationKeyNode)?.let { configuration ->
                                configurationCore.valueAtPath(publicationKeyPath, configuration)?.let { newValue ->
                                    if (newValue is String) {
                                        this.fetchPublication(newValue)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        newParameters["provisionalListAt"]?.let { path ->
            if (path is String) {
                provisionalListAt = path
                provisionalListNode = path.substringBefore('.')
                val provisionalListPath = path.substringAfter('.')
                if (provisionalListNode != provisionalListPath) {
                    configurationCore.subscribeToChildChanges(provisionalListNode, subscriberId) { changedKeys ->
                        val key = when (provisionalListPath.contains('.')) {
                            false -> provisionalListPath
                            true -> provisionalListPath.substringBefore('.')
                        }
                        if (changedKeys.contains(key)) {
                            configurationCore.configurationWithId(provisionalListNode)?.let { configuration ->
                                configurationCore.valueAtPath(provisionalListPath, configuration)?.let { newValue ->
                                    if (newValue is List<*>) {
                                        // Only the first list element is used; if
                                        // provisionalOrNull rejects it, the current data is left
                                        // unchanged.
                                        val provisional = Provisional.provisionalOrNull(newValue.firstOrNull())
                                        if (provisional != null) {
                                            // The feed name is built as in fetchPublication: cc_
                                            // followed by customer and catalog joined by an
                                            // underscore.
                                            val feed = "cc_" + provisional.customer + "_" + provisional.catalog
                                            val newSections = provisional.sections.map { it.toConfiguration().toMutableMap() }
                                            this.enrichSectionsWithArticles(newSections, feed) { updated ->
                                                if (updated) {
                                                    // Unlike fetchPublication, sections are stored in
                                                    // result only when at least one section received
                                                    // articles.
                                                    result["sections"] = newSections
                                                    this.updateValue(result)
                                                } else {
                                                    clearValue()
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    fun fetchPublication(publication: String) {
        log("PublicationSource: fetchPublication $publication")
        val parts = publication.split("/")
        // Expects text of the form prefix/number, e.g. abc/42 gives PublicationKey("abc", 42).
        val key = PublicationKey(parts[0], parts[1].toLong())

        // Cleared before the asynchronous lookup so that entries from a previous publication do
        // not carry into the new result.
        result.clear()

        publicationCore.lookupFullPublicationData(key) { fullPublicationData ->
            if (fullPublicationData != null) {
                val feed = "cc_" + fullPublicationData.publicationData.customer + "_" + fullPublicationData.publicationData.catalog
                val sections = fullPublicationData.sections.map { it.toConfiguration().toMutableMap() }
                this.enrichSectionsWithArticles(sections, feed) { updated ->
                    result["sections"] = sections
                    // Sections are stored either way, but when no section got articles the
                    // published value is the empty map instead.
                    if (updated) {
                        this.updateValue(result)
                    } else {
                        this.clearValue()
                    }
                }
            } else {
                errorLog("PublicationSource lookup failed for $publication")
                clearValue()
            }
        }
    }

    fun enrichSectionsWithArticles(sections: List<MutableMap<String, Any?>>, feed: String, done: (Boolean) -> Unit) {
        // insert the articles in the correct sections
        articleCore.lookupArticlesByFeed(feed) { articles ->
            var updated = false

            for (section in sections) {
                // Missing or non-Int values default to 1, so a bare section is numbered 1 and
                // covers page 1 only.
                val sectionNumber = section["number"] as? Int ?: 1
                val firstPage = section["firstPage"] as? Int ?: 1
                val lastPage = section["lastPage"] as? Int ?: 1

                // articles without a spread page belong to the first section
                val articleKeys = articles.filter {
                    // Page ranges are inclusive, so firstPage 3 and lastPage 5 take spread pages
                    // 3, 4 and 5; with overlapping ranges an article lands in several sections.
                    when (val spreadPage = it.spreadPage) {
                        null -> sectionNumber == 1
                        else -> spreadPage in firstPage..lastPage
                    }
                }.map { it.key }

                if (articleKeys.isNotEmpty()) {
                    updated = true
                }
                // Set even when empty, so every section carries an articleKeys list after
                // enrichment.
                section["articleKeys"] = articleKeys
            }

            done(updated)
        }
    }

    override fun refreshAction() {
        this.readParameters(publicationParameters)
    }

    override fun resumeAction() {
        // A fresh random hash makes the next comparison in updateValue all but certain to differ,
        // so data is reassigned after resuming.
        hash = Random.nextInt() // resets the hash
    }

    fun clearValue() {
        updateValue(emptyMap<String, Any?>())
    }

    fun updateValue(value: Any) {
        if (value is Map<*, *> && value.isEmpty()) {
            log("PublicationSource: $name updateValue() - clearing value")
        } else {
            log("PublicationSource: $name updateValue() - setting a new value")
        }

        // Data is replaced only when the value's hashCode differs from hash; an equal hash leaves
        // both data and dataIsUpdated untouched.
        if (hash != value.hashCode()) {
            dataIsUpdated = true
            data = value
        }
    }

    override fun hasValidData(): Boolean {
        return dataIsUpdated
    }

    override fun pauseAction() {
        dataIsUpdated = false
    }
}
