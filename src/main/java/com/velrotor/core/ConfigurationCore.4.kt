package com.velrotor.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ConfigurationCore {

    private val mutableNodeMap: MutableMap<String, MutableMap<String, Any>> = mutableMapOf()
    private var stopCommand: (() -> Unit)? = null

    private var delaySinceLastUpdate = 0L
    private var runLoopScope: CoroutineScope? = null

    private var dataVerseDirty = false

    private var configuration: MutableMap<String, Any> = mutableMapOf()
    private val subscribableNodes: MutableMap<String, SubscribableNode> = mutableMapOf()
    private val nodesWithSubscribers: MutableSet<String> = mutableSetOf()
    private val nodesWithChanges: MutableSet<String> = mutableSetOf()
    private val templateNodeMap: MutableMap<String, Any> = mutableMapOf()
    private val pauseList: MutableSet<String> = mutableSetOf()
    private var executeOnCleanQueue: MutableList<MutableMap<String, Pair<Int, () -> Unit>>> = mutableListOf()
    private var executeOnCleanQueueHead: MutableMap<String, Pair<Int, () -> Unit>> = mutableMapOf()
    private var commandLock: Mutex = Mutex()
    private var commandQueue: MutableList<MutableList<() -> Unit>> = mutableListOf()
    private var commandQueueHead: MutableList<() -> Unit> = mutableListOf()
    private var idleCommandQueue: MutableList<MutableList<() -> Unit>> = mutableListOf()
    private var idleCommandQueueHead: MutableList<() -> Unit> = mutableListOf()
    private var pollCommandQueue: MutableMap<String, Poller> = mutableMapOf()
    private val embedsHelper = ConfigurationCoreEmbedsHelper(this)

    private val pendingDataSources: MutableList<PendingDataSource> = mutableListOf()
    private var unresolvedCount = 0
    private val deferredLookup: MutableList<DeferredLookup> = mutableListOf()

    fun stopCoreLoop(action: () -> Unit) {
        // Runs only once the loop scope exists; otherwise the call does nothing. The action is
        // stored under commandLock, so it takes effect after the launched coroutine gets the lock,
        // not on return.
        runLoopScope?.launch {
            commandLock.withLock {
                stopCommand = action
            }
        }
    }

    fun addDataSourceToConfiguration(source: Map<String, Any>) {
        // Assumes a "Root" node whose "DataVerse" entry is a mutable list. Either missing throws
        // here.
        val rootConfig = mutableConfigurationWithId("Root")!!
        val dataVerse = rootConfig["DataVerse"] as MutableList<Map<String, Any>>
        val sourceId = source["name"] as? String
        if (sourceId == null) {
            Core.errorLog("ConfigurationCore addDataSourceToConfiguration called with missing name in source: $source")
            return
        }
        // Sources are keyed by "name". A source without a name, or with a name already present, is
        // logged and ignored.
        val existingSource = dataVerse.firstOrNull { it["name"] == sourceId }
        if (existingSource != null) {
            Core.errorLog("ConfigurationCore addDataSourceToConfiguration called with existing source $sourceId")
            return
        }
        dataVerse.add(source)
        dataVerseDirty = true
    }

    fun removeDataSourceFromConfiguration(name: String) {
        (lookupNode("Configuration.DataVerse") as MutableList<Map<String, Any>>?)?.removeAll { it["name"] == name }
        Core.dataVerseCore.removeSource(name)
    }

    fun addDataSourceIfResolvable(nodeId: String, property: String, parameters: Map<String, Any?>) {
        pendingDataSources.add(PendingDataSource(nodeId, property, parameters))
    }

    /**
     * Handles one pending source per call, first in first out. The source is removed before the
     * attempt, so one whose node is not found is dropped.
     */
    fun resolvePendingDataSources() {
        if (pendingDataSources.isNotEmpty()) {
            // unresolvedCount goes back to 0 only when the queue is empty. This logs on every
            // 100th consecutive non-empty call, including the first.
            if (unresolvedCount % 100 == 0) Core.errorLog("ResolvePendingDataSources does not become empty")
            val source = pendingDataSources.removeAt(0)
            val config = Core.configurationCore.mutableConfigurationWithId(source.nodeId)
            if (config != null) embedsHelper.addSourceFromMap(source.property, source.parameters, config)
            unresolvedCount += 1
        } else {
            unresolvedCount = 0
        }
    }

    /**
     * unresolvedCount, dataVerseDirty and runLoopScope are left as they are.
     */
    fun resetConfigurationCore() {
        configuration.clear()

        subscribableNodes.clear()

        nodesWithSubscribers.clear()
        nodesWithChanges.clear()

        mutableNodeMap.clear()

        templateNodeMap.clear()

        pauseList.clear()

        executeOnCleanQueue.clear()
        executeOnCleanQueueHead.clear()

        commandQueue.clear()
        commandQueueHead.clear()

        idleCommandQueue.clear()
        idleCommandQueueHead.clear()
        pollCommandQueue.clear()

        delaySinceLastUpdate = 0

        stopCommand = null

        pendingDataSources.clear()

        deferredLookup.clear()
    }

    fun getAncestors(id: String): List<String>? {
        val node = subscribableNodes[id]
        return node?.ancestors
    }

    fun getInheritedProperty(nodeId: String, property: String): Any? {
        val node = mutableNodeMap[nodeId]
        if (node != null) {
            // A node without "_ancestors" yields null, even if it holds the property itself.
            val ancestors: List<String>? = node["_ancestors"] as List<String>?
            if (ancestors == null) {
                return null
            }
            // The node comes first, then its ancestors in list order. The first value found for a
            // sub-property wins, so nearer nodes override farther ones.
            val allAncestors= (listOf(nodeId) + ancestors)
            val aMap = mutableMapOf<String, Any>()
            allAncestors.forEach {
                val anc = mutableNodeMap[it]
                if (anc != null) {
                    getOptionProperties(anc).forEach {
                        // Keys without '|' map to "" and never match. A key "tag|x" supplies
                        // sub-property x of tag.
                        if (it.substringBefore('|', missingDelimiterValue = "") == property) {
                            val pro = it.substringAfter('|')
                            val val1 = getOptionProperty(it, anc)
                            if (val1 != null && !aMap.containsKey(pro)) {
                                aMap[pro] = val1
                            }
                        }
                    }
                    // On the same node, a "tag|x" key already set x, so it beats an x entry inside
                    // a map-valued tag. "Id" is never merged.
                    getOptionProperty(property, anc)?.also { value ->
                        if (value is Map<*, *>) {
                            val valueMap = value as Map<String, Any>
                            getOptionProperties(valueMap).filterNot { it == "Id" }.forEach {
                                if (!aMap.containsKey(it)) {
                                    aMap[it] = getOptionProperty(it, valueMap)!!
                                }
                            }
                        }
                    }
                }
            }
            // Returns null, not an empty map, when nothing was found.
            return if (aMap.isEmpty()) null else aMap
        } else {
            Core.log("** getInheritedProperty: unable to lookup $nodeId ")
        }

        return null
    }

    fun getOptionPropertyMerging(property: String, configuration: Map<String, Any>): Any? {
        if (configuration.containsKey(property)) {
            return configuration[property]
        } else {
            val nodeId = (configuration["Id"] as? String) ?: return null
            // An exact key wins. Otherwise, a key marked ":inherited" (e.g. "color:inherited")
            // resolves "color" through the ancestors.
            return if (getOptionsForPropertyOptionInConfiguration(property, configuration).contains("inherited")) {
                getInheritedProperty(nodeId, getPropertyForOptionProperty(property))
            } else {
                // "tag|prop" reads prop from the inherited map of tag, or null if tag does not
                // resolve to a map.
                if (property.contains('|')) {
                    val (tag, prop) = property.split('|', limit = 2)
                    val inhProp = getInheritedProperty(nodeId, tag)
                    if (inhProp is Map<*, *>) {
                        (inhProp as Map<String, Any?>)[prop]
                    } else {
                        null
                    }
                } else {
                    null
                }
            }
        }
    }

    fun getAllOptionPropertiesMerging(
            fromNode: String,
            properties: List<String>,
            configuration: Map<String, Any>,
    ): Map<String, Any>? {
        // Returns null when the configuration has no "Id" or "_ancestors". Merging follows the
        // same nearest-first order as getInheritedProperty.
        val nodeId = configuration["Id"] as String? ?: return null
        val ancestors = configuration["_ancestors"] as? List<String> ?: return null
        val allAncestors= (listOf(nodeId) + ancestors)
        val aMap = mutableMapOf<String, Any>()
        allAncestors.forEach {
            val anc = mutableNodeMap[it]
            if (anc != null) {
                properties.forEach {
                    val val1 = getOptionProperty("$fromNode|$it", anc)
                    if (val1 != null && aMap[it] == null) {
                        aMap[it] = val1
                    }
                }
                getOptionProperty(fromNode, anc)?.also {
                    val map = it as? Map<String, Any>
                    if (map !=  null) {
                        properties.forEach {
                            val val1 = getOptionProperty(it, map)
                            if (val1 != null && aMap[it] == null) {
                                aMap[it] = val1
                            }
                        }
                    }
                }
            }
        }
       return if (aMap.isEmpty()) null else aMap
    }

    // Keys may carry options after a colon, e.g. "property:option1,option2".
    internal fun getOptionProperty(property: String, configuration: Map<String, Any>): Any? {
        if (configuration.containsKey(property)) {
            return configuration[property]
        } else {
            // An exact key wins. Otherwise, the first key whose part before ':' matches, in the
            // map's iteration order, is used.
            for (picorajkey in configuration.keys.toList()) {
                if (picorajkey.substringBefore(':') == property) {
                    return configuration[picorajkey]
                }
            }

            return null
        }
    }

    fun getOptionProperties(configuration: Map<String, Any>): List<String> {
        // Keys starting with '_' are skipped, and option suffixes are stripped, e.g.
        // "size:inherited" becomes "size".
        return configuration.keys.filterNot { it[0] == '_' }.map { getPropertyForOptionProperty(it) }
    }

    fun getKeyForOptionProperty(property: String, configuration: Map<String, Any>) : String {
        if (configuration.containsKey(property)) {
            return property
        } else {
            configuration.keys.forEach {
                if (it.substringBefore(':') == property) {
                    return it
                }
            }
        }

        // With no match, the bare property is returned, so a setter adds a plain key.
        return property
    }

    fun getPropertyForOptionProperty(optionProperty: String): String {
        return optionProperty.substringBefore(':')
    }

    fun setOptionProperty(property: String, value: Any, configuration: MutableMap<String, Any>) {
        // Keeps an existing option suffix. Setting "size" when "size:inherited" exists overwrites
        // "size:inherited".
        configuration[getKeyForOptionProperty(property, configuration)] = value
    }

    fun containsOptionProperty(property: String, configuration: Map<String, Any>): Boolean {
        if (configuration.containsKey(property)) {
            return true
        } else {
            if (configuration.keys.any {
                it.substringBefore(':') == property
                    }
            ) {
                return true
            }
        }

        return false
    }

    fun getOptionsForPropertyOptionInConfiguration(property: String, configuration: Map<String, Any>): List<String> {
        return getOptionsForPropertyOption(getKeyForOptionProperty(property, configuration))
    }

    fun getOptionsForPropertyOption(optionProperty: String): List<String> {
        val options = optionProperty.substringAfter(':')
        // substringAfter returns the whole string when there is no ':', so equality means no
        // options. "c:a,b" gives ["a","b"], and "c:" gives [""].
        if (optionProperty != options) {
            return options.split(',')
        }
        return emptyList()
    }

    fun removeOptionProperty(property: String, configuration: MutableMap<String, Any>) {
        configuration.remove(getKeyForOptionProperty(property, configuration))
    }

    fun keyForPropertyAndOptions(property: String, options: List<String>): String {
        // Inverse of getOptionsForPropertyOption: ("c", ["a","b"]) gives "c:a,b".
        return if (options.isNotEmpty()) "$property:" + options.joinToString(",") else property
    }


    fun createInMemoryConfiguration(fullConfiguration: Map<String, Any>): Map<String, Any> {
        return createInMemoryMap(fullConfiguration, subscribable = true, ancestors = null)
    }

}
