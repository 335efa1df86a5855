/*
 * Fetches provisionals for a titles string over a range of days through Core.availableCore and
 * publishes them as lists of configuration maps. A poller re-runs the fetch. readParameters turns
 * the parameter map into titles, poll timing, the shuffle flag, the day count and a persistence
 * key. It can also subscribe to a configuration node whose child changes replace titles and
 * trigger a refresh. The first refreshAction call only registers the poller; later calls fetch,
 * and on failure they fall back to the list persisted under persistWithKey, which
 * prepareForRemoval leaves stored while removing the subscription and poller.
 */
package com.velrotor.core

import kotlin.random.Random
import kotlin.random.nextUInt
import kotlinx.datetime.Clock
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.minus
import kotlinx.datetime.plus
import kotlinx.datetime.todayIn

class AvailableSource : DataVerseSource {
    var titles: String? = null
    /**
     * Clamped to 1..720 just before each fetch, so a configured 1000 becomes 720.
     */
    private var days = 30;

    val DEFAULT_POLL_INTERVAL = 15L*60L; // Default to 15 minutes between polls
    /**
     * Used as Random.nextLong(1L, DEFAULT_POLL_OFFSET), so the fallback offset is 1 or 2.
     */
    val DEFAULT_POLL_OFFSET = 3L; // Exclusive upper bound for the random polling offset

    private var pollInterval = 0L
    private var pollOffset = 0L;
    private var pollerActive = false

    private var debugShuffle = false

    private var persistWithKey: String? = null
    private var dataDelivered = false

    private var activeTitles = ""
    /**
     * Initialised after the superclass constructor, so it uses this source's name;
     * prepareForRemoval removes the poller by this same key.
     */
    private var pollerName = "Poller"+name;

    internal var titleNode: String? = null
    private var titlesAt: String? = null

    private val subscriberId: String

    @OptIn(ExperimentalUnsignedTypes::class)
    constructor(name: String, titles:String?) : super(name, mapOf<String,Any>()) {
        this.titles = titles
        // The random suffix keeps subscriber ids apart between sources with the same name.
        subscriberId = name+ Random.nextUInt().toString()
    }

    constructor(name: String) : this(name, null) {

    }

    fun readParameters(newParameters: Map<String, Any?>) {
        newParameters["titles"].let {
            (it as? String)?.let { titles ->
                if (this.titles != titles) {
                    this.titles = titles
                }
            }
        }

        newParameters["pollerInterval"].let {
            // A missing, unparsable or non-numeric value falls back to 900; the result is clamped,
            // so Int 10 becomes 30 and "7200" becomes 3600.
            pollInterval = when(it) {
                is Long -> { it }
                is Int -> { it.toLong() }
                is String -> {
                    it.toLongOrNull() ?: DEFAULT_POLL_INTERVAL
                }
                else -> { DEFAULT_POLL_INTERVAL }
            }.coerceIn(30L, 3600L)
        }

        newParameters["pollerOffset"].let {
            // A missing or unparsable value gets a random offset of 1 or 2; any value is clamped
            // to 0..60.
            pollOffset = when(it) {
                is Long -> { it }
                is Int -> { it.toLong() }
                is String -> {
                    it.toLongOrNull() ?: Random.nextLong(1L, DEFAULT_POLL_OFFSET)
                }
                else -> { Random.nextLong(1L, DEFAULT_POLL_OFFSET) }
            }.coerceIn(0L, 60L)
        }

        newParameters["shuffle"].let {
            // Only the String "true" or Boolean true enable it; an absent key turns it off again.
            debugShuffle = when (it) {
                is String -> it == "true"
                is Boolean -> it
                else -> false
            }
        }


        // readParameters runs on every refresh, so titlesAt is read only while titleNode is unset;
        // the subscription is made once.
        if (titleNode == null) {
            newParameters["titlesAt"].let {
                val titlesAt = (it as? String)
                if (titlesAt != null) {
                    this.titlesAt = titlesAt
                    // For "a.b.c" the field titleNode becomes "a" and the local titleNode "b.c";
                    // with no dot both equal the whole string and no subscription is made.
                    val lastIndex = titlesAt.substringBefore('.')
                    val titleNode = titlesAt.substringAfter('.')

                    this.titleNode = lastIndex
                    if (titleNode != lastIndex) {
                        Core.configurationCore.subscribeToChildChanges(this.titleNode!!, subscriberId) {
                            // For "b.c" the index is "b"; the callback acts only when the
                            // changed-children value contains it.
                            val index = if (titleNode.contains('.')) { titleNode.substringBefore('.') } else { titleNode }
                            if (it.contains(index)) {
                                // Resolves the remainder path inside the node's configuration;
                                // only a String that differs from the current titles updates them
                                // and refreshes.
                                Core.configurationCore.configurationWithId(this.titleNode!!)?.let {
                                    (Core.configurationCore.valueAtPath(titleNode, it) as? String)?.let { titles ->
                                        if (this.titles != titles) {
                                            this.titles = titles
                                            Core.log("AvailableSource: " + name + " calling refresh on updated titles: " + this.titles)
                                            refreshAction()
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Unlike the keys above, an absent "days" keeps the current value; an unparsable one
        // resets it to 30.
        newParameters["days"]?.let {
            days = when(it) {
                is Int -> {it}
                is Long -> {it.toInt()}
                is String -> {it.toIntOrNull() ?: 30}
                else -> { 30 }
            }
        }

        // An absent key keeps the old key, but a present non-String value clears it.
        newParameters["persistWithKey"]?.let {
            persistWithKey = it as? String
        }
    }

    /**
     * Filled from fetches only in shuffle mode.
     */
    var lastResult = listOf<Provisional>()

    override fun refreshAction() {
        if (parameters.isNotEmpty()) {
            readParameters(parameters)
        }

        if (!pollerActive) {
            pollerActive = true
            Core.log("AvailableSource: "+name+" adding poller: "+pollInterval+" offset: "+pollOffset+" shuffle: "+debugShuffle)
            Core.configurationCore.addPoller(pollerName,pollInterval,pollOffset) {
                refreshAction()
            }
            return;
        }


        // With titles null nothing is fetched or published.
        titles?.let {
            // New titles clear the shuffle list and reset the data source before the fetch.
            if (it != activeTitles) {
                activeTitles = titles!!
                lastResult = listOf()
                resetDataSource()
            }

            // Once a fetch has filled lastResult, shuffle mode republishes it in shuffled order
            // instead of fetching.
            if (debugShuffle && lastResult.isNotEmpty()) {
                Core.errorLog("AvailableSource: "+name+" simulating new provisionals by shuffling list")
                updateValue(lastResult.shuffled().map { provisional -> provisional.toConfiguration() })
                succeeded()
                return
            }

            days = days.coerceIn(1, 2*360)
            //Check to see if it's in the parameters...
            val day = (parameters["date"] as String?) ?: (Clock.System.todayIn(TimeZone.currentSystemDefault()).plus(1, DateTimeUnit.DAY).toString())
            val previousDay = LocalDate.parse(day).minus(days, DateTimeUnit.DAY).toString()

            // INCOMING continues without publishing, COMPLETE publishes and continues, FAILED
            // cancels.
            Core.availableCore.removeCacheAndRequestRange(name, titles!!, previousDay, day) { result, data ->
                when (result) {
                    AvailableCore.Result.COMPLETE -> {
                        //Keep shuffler with last data
                        if (debugShuffle) {
                            lastResult = data
                        }
                        updateValue(data.map { provisional -> provisional.toConfiguration() })
                        succeeded()
                        AvailableCore.ResultResponse.CONTINUE
                    }

                    AvailableCore.Result.INCOMING -> {
                        AvailableCore.ResultResponse.CONTINUE
                    }

                    AvailableCore.Result.FAILED -> {
                        //See if we can go back to a previous result...
                        var usedPersisted = false

                        // Reads "AvailableSourcePersisted.<key>", the same node and key
                        // persistIfNeeded writes through PERSIST_NODE.
                        persistWithKey?.let {
                            ("AvailableSourcePersisted.$it").let { persistedKey->
                                (Core.configurationCore.valueAtPath(persistedKey) as? List<Map<String,Any?>>)?.let {
                                    updateValue(it)
                                    succeeded()
                                    usedPersisted = true
                                }
                            }
                        }

                        if (!usedPersisted) {
                            updateValue(listOf())
                            failed()
                        }
                        AvailableCore.ResultResponse.CANCEL
                    }
                }
            }
        }
    }

    override fun hasValidData(): Boolean {
        // Becomes true after any updateValue, including the empty list published on failure.
        return dataDelivered
    }

    override fun prepareForRemoval() {
        titleNode?.let {
            Core.configurationCore.unsubscribeToChildChanges(it,subscriberId)
        }
        Core.configurationCore.removePoller(pollerName)
    }

    fun persistIfNeeded(value: List<Map<String, Any?>>) {
        // Empty lists are never persisted, so a failure's empty list leaves the stored fallback
        // intact.
        if (value.isEmpty()) {
            return
        }

        persistWithKey?.let { key->
            //OK we need to persist the result...
            Core.configurationCore.runOnNextCleanLoop {
                Core.configurationCore.setPersistentState(PERSIST_NODE,key,value)
            }
        }
    }

    fun updateValue(value: List<Map<String, Any?>>) {
        data = value
        dataDelivered = true
        // Persists only when the superclass hash differs from the new value's hashCode.
        if (hash != value.hashCode()) {
            persistIfNeeded(value)
        }
    }

    companion object {
        const val PERSIST_NODE = "AvailableSourcePersisted"
    }
}
