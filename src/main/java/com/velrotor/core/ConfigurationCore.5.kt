package com.velrotor.core

import kotlin.random.Random
import kotlin.ranges.coerceIn

typealias ConfigurationNode = MutableMap<String, Any?>

private const val TAG = "ConfigurationCore"

private const val UNDEFINED = "__UNDEFINED__"

class ConfigurationCore {

    private var embedsHelper: ConfigurationCoreEmbedsHelper = ConfigurationCoreEmbedsHelper()
    private var configuration: ConfigurationNode = mutableMapOf()

    data class SubscribableNode(val id: String, val configuration: ConfigurationNode)

    private val subscribableNodes = mutableMapOf<String, SubscribableNode>()
    private val mutableNodeMap = mutableMapOf<String, ConfigurationNode>()
    private val templateNodeMap = mutableMapOf<String, Any>()

    private var filterItems: List<String> = listOf()

    fun createInMemoryList(list: List<Any?>, subscribable: Boolean, ancestors: List<String>?): List<Any> {
        val newList = mutableListOf<Any>()
        for (item in list) {
            var value = item
            // "{template:name}" entries are replaced by the stored template
            if (value is String && value.isNotBlank() && value[0] == '{' && value.contains(':')) {
                val parts = value.substring(1, value.length - 1).split(':', limit = 2)
                if (parts.size > 1 && parts[0] == "template") {
                    value = embedsHelper.resolveTemplate(parts[1]) ?: run {
                        Core.errorLog("ConfigurationCore unable to resolveStatic: ${parts[1]} in list")
                        null
                    }
                }
            }
            if (value is Map<*, *>) {
                newList.add(createInMemoryMap(value as Map<String, Any?>, subscribable, ancestors))
            } else if (value is List<*>) {
                newList.add(createInMemoryList(value, subscribable, ancestors))
            } else if (value != null) {
                newList.add(value)
            }
        }
        return newList
    }

    fun createInMemoryMap(
        map: Map<String, Any?>,
        subscribable: Boolean = true,
        ancestors: List<String>?,
    ): ConfigurationNode {
        val type = map["ModuleType"] as String? ?: map["ContainerType"] as String? ?: "Node"
        val id = map[""] as String? ?: type + Random.nextInt(100000, 999999)
        val newMap: ConfigurationNode = mutableMapOf()
        val keys = map.keys.sorted().toMutableList()
        var sourceProperties = emptyList<String>()
        if (subscribable) {
            newMap[""] = id
            keys.remove("")
            if (ancestors != null) {
                newMap["_ancestors"] = ancestors
                keys.remove("_ancestors")
            }
            mutableNodeMap[id] = newMap
            keys.removeAll(embedsHelper.parseEmbeds(map, newMap))
            sourceProperties = keys.filter { getOptionsForPropertyOption(it).contains("source") } +
                newMap.keys.filter { getOptionsForPropertyOption(it).contains("source") }
            keys.removeAll { getOptionsForPropertyOption(it).contains("source") }
            parseInheritedValues(map, newMap)
        }
        if (keys.contains("DataVerse")) {
            keys.remove("DataVerse")
            keys.add(0, "DataVerse")
        }
        if (keys.contains("Multiverse")) {
            keys.remove("Multiverse")
            keys.add(keys.lastIndex.coerceAtLeast(0), "Multiverse")
        }
        for (key in keys) {
            var value = newMap[key] ?: map[key]
            val options = getOptionsForPropertyOption(key)
            var subscribableChild = if (key[0] != '_' && key != "DataVerse") subscribable else false
            var isData = options.contains("data")
            if (isData) {
                subscribableChild = false
            }
            if (options.contains("source")) {
                subscribableChild = false
            }
            val isConfiguration = key == "Configuration"
            var isNewTemplate = false
            var include = true
            if (options.contains("template")) {
                // A template is only stored the first time it is seen
                if (templateNodeMap.containsKey(key.substringBefore(':'))) {
                    include = false
                } else {
                    isNewTemplate = true
                    subscribableChild = false
                    isData = true
                }
            }
            if (include) {
                val childAncestors: List<String>? = if (ancestors != null) {
                    ancestors.toMutableList().apply { add(0, id) }
                } else if (isConfiguration) {
                    mutableListOf()
                } else {
                    null
                }
                when (value) {
                    is Map<*, *> -> {
                        if (!isData) {
                            value = createInMemoryMap(value as Map<String, Any?>, subscribableChild, childAncestors)
                        }
                    }

                    is List<*> -> {
                        value = applyListOptions(options, value)
                        if (value is List<*>) {
                            value = createInMemoryList(value, subscribableChild, childAncestors)
                        } else if (value is Map<*, *>) {
                            value = createInMemoryMap(value as Map<String, Any?>, subscribableChild, childAncestors)
                        }
                    }

                    is String -> {
                        if (value == "__MAP__") {
                            value = mutableMapOf<String, Any?>()
                        } else if (value == "__LIST__") {
                            value = mutableListOf<Any?>()
                        }
                    }

                    is Long, is Float, is Boolean -> {}

                    is Int -> value = value.toLong()

                    else -> Core.errorLog("ConfigurationCore node: $id - key $key was added with unexpected type: $value")
                }
                if (value != null) {
                    newMap[key] = value
                    if (isNewTemplate) {
                        templateNodeMap[key.substringBefore(':')] = value
                    }
                }
            }
        }
        // Keys with ':' suffixes are only kept when every suffix is an active filter item
        val groupedKeys = mutableMapOf<String, MutableList<String>>()
        for (key in newMap.keys.toList()) {
            val parts = key.split(':')
            val property = parts[0]
            var isIncluded = true
            if (parts.size > 1) {
                for (filter in parts.subList(1, parts.lastIndex + 1)) {
                    if (!filterItems.contains(filter)) {
                        isIncluded = false
                    }
                }
            }
            if (isIncluded) {
                if (groupedKeys.containsKey(property)) {
                    groupedKeys[property]?.add(key)
                } else {
                    groupedKeys[property] = mutableListOf(key)
                }
            }
            if (!isIncluded) {
                newMap.remove(key)
            }
        }
        // The longest (most specific) variant of a property wins
        for ((property, variants) in groupedKeys) {
            var selectedKey = variants[0]
            if (variants.size > 1) {
                selectedKey = variants.maxBy { it.length }
            }
            val value = newMap[selectedKey]
            for (key in variants) {
                newMap.remove(key)
            }
            newMap[property] = value!!
        }
        if (sourceProperties.isNotEmpty()) {
            val sourceMap = mutableMapOf<String, Any?>()
            for (property in sourceProperties) {
                map[property]?.let { sourceMap[property] = it }
                newMap[property]?.let { sourceMap[property] = it }
            }
            parseSourceProperty(sourceMap, newMap)
        }
        if (subscribable) {
            subscribableNodes[id] = SubscribableNode(id, newMap)
            updateNodesWithChanges(id)
        }
        return newMap
    }

    fun applyListOptions(options: List<String>, list: List<Any?>): Any {
        var newList = list.toMutableList()
        for (option in options) {
            if (option.substringBefore('(') == "limit") {
                val limit = option.substringAfter('(').substringBefore(')').toIntOrNull()
                if (limit != null && limit < list.size && limit > 0) {
                    newList = newList.subList(0, minOf(limit, list.lastIndex))
                }
            }
        }
        for (option in options) {
            if (option.substringBefore('(') == "slice") {
                val range = option.substringAfter('(').substringBefore(')')
                val isSliced = if (range.contains('-')) {
                    val bounds = range.split('-', limit = 2).map { it.toInt() }
                    val start = bounds[0]
                    val end = bounds[1]
                    if (start <= newList.lastIndex && start <= end) {
                        val coercedEnd = end.coerceIn(0, newList.lastIndex)
                        newList = newList.subList(start.coerceIn(0, coercedEnd), coercedEnd + 1)
                        true
                    } else {
                        false
                    }
                } else {
                    val start = range.toIntOrNull()
                    if (start != null && start <= newList.lastIndex) {
                        newList = newList.subList(start, newList.lastIndex + 1)
                        true
                    } else {
                        false
                    }
                }
                if (!isSliced) {
                    return UNDEFINED
                }
            }
        }
        for (option in options) {
            if (option.substringBefore('(') == "atleast") {
                val minimum = option.substringAfter('(').substringBefore(')').toIntOrNull()
                if (minimum != null && newList.size <= minimum) {
                    return UNDEFINED
                }
            }
        }
        for (option in options) {
            if (option.substringBefore('(') == "") {
                val index = option.substringAfter('(').substringBefore(')').toIntOrNull()
                if (index != null) {
                    return newList.getOrNull(index) ?: UNDEFINED
                }
            }
        }
        if (options.contains("first")) {
            return newList.firstOrNull() ?: UNDEFINED
        }
        if (options.contains("last")) {
            return newList.lastOrNull() ?: UNDEFINED
        }
        return newList
    }

    fun resolveParentPathForKey(path: String, forKey: String, node: Map<String, Any?>): String? {
        if (path[0] == '.') {
            val dotCount = path.count { it == '.' }
            val property = if (dotCount > 1) {
                path.removePrefix(".").substringBefore('.')
            } else {
                path.removePrefix(".")
            }
            val id = node[""] as? String
            val ancestors: List<String> =
                if (id != null && Core.configurationCore.getPropertyForOptionProperty(forKey) != property) {
                    listOf(id) + (node["_ancestors"] as List<String>)
                } else {
                    node["_ancestors"] as List<String>
                }
            for (ancestorId in ancestors) {
                val ancestor = Core.configurationCore.mutableConfigurationWithId(ancestorId)
                if (ancestor != null && Core.configurationCore.containsOptionProperty(property, ancestor)) {
                    return ancestorId + path
                }
            }
            return null
        }
        return path
    }

    fun parseSourceProperty(map: Map<String, Any?>, newMap: ConfigurationNode) {
        embedsHelper.parseSourceProperty(map, newMap)
        Core.dataVerseCore.importTargetsForNode(newMap)
    }

    fun parseInheritedValues(map: Map<String, Any?>, newMap: ConfigurationNode) {
        // "{...|...}" values are resolved against the new node
        val inheritedValues = mutableMapOf<String, Any?>()
        for (entry in map.entries) {
            val value = entry.value
            if (value is String && value.isNotBlank() && value[0] == '{' && value.contains('|')) {
                inheritedValues[entry.key] = entry.value
            }
        }
        for ((key, value) in inheritedValues) {
            val text = value as String
            val property = text.substring(1, text.length - 1)
            getOptionPropertyMerging(property, newMap)?.let {
                newMap[key] = it
            }
        }
    }

    fun configurationWithID(id: String): Map<String, Any?>? {
        var configurationID = id
        try {
            return mutableNodeMap[configurationID] as Map<String, Any?>?
        } catch (error: NumberFormatException) {
            println("$TAG reading id error: $error")
            return null
        }
    }

    fun mutableConfigurationWithId(id: String): ConfigurationNode? {
        return mutableNodeMap[id]
    }

    fun updateConfigurationForSubscriber(subscriberID: String) {
        try {
            Core.updateSubscriber(
                subscriberID,
                mutableConfigurationWithId(subscriberID) as ConfigurationNode,
            )
        } catch (error: NoSuchElementException) {
            println("$TAG updateconfiguration no such element $error")
        }
    }

    //Notifies subscribing nodes that reference the changed node.
    internal fun updateNodesWithChanges(nodeId: String) {
        try {
            val nodeChanged = subscribableNodes[nodeId]
            subscribableNodes.values.forEach { subscribingNode ->
                subscribingNode.configuration.forEach { entity ->
                    try {
                        if (entity.value == nodeChanged?.id) {
                            val configuration = subscribingNode.configuration[entity.key]
                            configuration.let {
                                getOptionsForPropertyOption(it as String)
                                val options =
                                    getOptionsForPropertyOptionInConfiguration(it, configuration as ConfigurationNode)
                                if (options.contains("nodeChanges")) {
                                    println("$TAG nodeID: $nodeId, ${subscribingNode.id}")
                                    updateConfigurationForSubscriber(subscribingNode.id)
                                }
                            }
                        }
                    } catch (error: Error) {
                        println("$TAG error: $error")
                    }
                }
            }
        } catch (error: Error) {
            println("$TAG error: $error")
        }
    }

    fun getPropertyForOptionProperty(optionProperty: String): String {
        return optionProperty.substringBefore(':')
    }

    fun populateTemplateNodeMap(configuration: Map<String, Any?>) {
        performActionOnNodes(configuration) { node ->
            getOptionProperties(node).forEach { property ->
                getOptionsForPropertyOptionInConfiguration(
                    property,
                    node,
                ).let { options ->
                    if (options.contains("template")) {
                        getOptionProperty(property, node)?.let {
                            templateNodeMap[property] = it
                        }
                    }
                }
            }
        }
    }

    internal fun performActionOnNodes(configuration: Any?, action: (Map<String, Any?>) -> Unit) {
        when (configuration) {
            is Map<*, *> -> {
                val node = configuration as Map<String, Any?>
                action(node)
                (
                    getOptionProperties(node).filter { property ->
                        getOptionsForPropertyOptionInConfiguration(
                            property,
                            node,
                        ).contains("store")
                    }
                    ).mapNotNull { getOptionProperty(it, node) }.forEach {
                    performActionOnNodes(it, action)
                }
            }

            is List<*> -> {
                configuration.filterIsInstance<Map<*, *>>().forEach {
                    performActionOnNodes(it, action)
                }
            }
        }
    }

    fun createDefaultAnalyticsAttributes(id: String, nodeId: String): HashMap<String, String>? {
        return Analytics.finnishAndConvertToConfiguration(nodeId) as HashMap<String, String>
    }

    fun createAnalyticsAttributes(type: String): HashMap<String, String> {
        // All offline data requires this specific handling = set data from analytics config
        var config: Map<String, Any>? = Analytics.config as Map<String, Any>
        if (type.contains('(')) {
            return ((config?.get("dataVerse") as Map<String, Any>?)?.get("location") as ConfigurationNode?)?.let {
                Analytics.getConfigurationForLocation(type, it)
            } as HashMap<String, String>
        }

        // All offline data requires this specific handling = set data from analytics config
        if (type.contains("TOPIC")) {
            return ((config?.get("dataVerse") as Map<String, Any>?)?.get("location") as ConfigurationNode?)?.let {
                Analytics.getConfigurationForLocation("Location", it)
            } as HashMap<String, String>
        }

        var data : HashMap<String, String>? = null
        (config?.get("global") as Map<String, Any>?)?.let {
            if (it.containsKey("multiverse")) {
                (it["multiverse"] as ArrayList<ConfigurationNode>).forEach {
                    if(data == null) {
                        (it["name"])?.let { name ->
                            if (name == type) {
                                (it[""] as String?)?.let {id ->
                                    println("$TAG analytics adding: $id")
                                    data = Analytics.finnishAndConvertToConfiguration(id) as HashMap<String, String>?
                                }

                            }
                        }
                    }
                }
                if(data != null) {
                    return data as HashMap<String, String>
                }
            }
        }

        (config?.get("dataVerse") as Map<String, Any>?)?.let {
            if(it.containsKey("location") && type.contains("Location") || it.containsKey("image") && type.contains("IMAGE")) {
                it[""]
            } else {
                it[""]
            }?.let { id ->
                println("$TAG analytics adding: $id")
                data = Analytics.finnishAndConvertToConfiguration(id as String) as HashMap<String, String>?
            }
            if(data != null) {
                return data as HashMap<String, String>
            }
        }

        (config?.get("application") as Map<String, Any>?)?.let {
            (it[""])?.let { id ->
                println("$TAG analytics adding: $id")
                data = Analytics.finnishAndConvertToConfiguration(id as String) as HashMap<String, String>?
            }

            if(data != null) {
                return data as HashMap<String, String>
            }
        }
        println("$TAG analytics could't find node of type $type")
        return hashMapOf<String, String>()
    }

    internal fun configurationForNode(data: Map<String, Any?>): ConfigurationNode? {
        return data["id"]?.let {
            val id = it as String
            val node = mutableNodeMap[id]
            val source = data["source"] as? Boolean ?: false

            if (source) populateTemplateNodeMap(node!!)
            node
        }
    }

    fun configuration(id: String, fromMutable: Boolean): Any? {
        if (fromMutable) {
            return mutableConfigurationWithId(id)
        }
        return configurationWithID(id)
    }


    //region getters and setters


    fun isBackgroundImageEnabled(): Boolean {
        return configuration.containsProperty("BackgroundImage", "lead")
    }

    fun isBurgerMenuOnTheLeft(): Boolean {
        return configuration.containsProperty("Page", "burger-menu")
    }

    fun isSplitDataVerseOpenInNewPage(): Boolean {
        return configuration.containsProperty("DataVerse", "tap") ||
            configuration.containsProperty("Multiverse", "tap")
    }

    //endregion
}

internal val Any?.isStringAndNotBlank: Boolean
    get() {
        return this is String && this.isNotBlank()
    }

//region Extensions

internal fun MutableMap<String, Any?>.containsProperty(mapProperty: String, optionProperty: String): Boolean {
    return (get(mapProperty) as? MutableMap<String, Any?>)?.let {
        optionProperty in it.keys
    } ?: run {
        false
    }
}

//endregion
