package com.velrotor.core

class ConfigurationCore internal constructor(private val embedsHelper: ConfigurationCoreEmbedsHelper) {

    private var configuration: MutableMap<String, Any?> = mutableMapOf()         // Current configuration

    private var staticConfiguration: Map<String, Any?> = emptyMap()      // Static configuration
    private var configurationDirty: Boolean = false

    internal fun updateConfigurationAtIdUnsafe(id: String, changesConfiguration: Map<String, Any?>, depth: Int) {
        val mutableConfiguration = mutableConfigurationWithId(id)
        if (mutableConfiguration == null) {
            Core.errorLog("WARNING: updateConfigurationAtId() called with missing node: $id")
            return
        }
        if (depth == 0) {
            configurationDirty = true
        }
        updateNodesWithChanges(id)
        if (changesConfiguration.containsKey("")) {
            Core.errorLog("UpdateConfiguration ignored attempt to overwrite Id in: $id")
        }
        var embedsParseNeeded = false

        val newProperties = mutableMapOf<String, Any?>()
        changesConfiguration.forEach { (propertyPath, value) ->
            if (propertyPath == "") {
                return@forEach
            }
            newProperties[propertyPath] = value
        }
        for (entry in newProperties) {
            val propertyPath = entry.component1()
            val value = entry.component2()

            val components = propertyPath.split('.')
            if (components.size > 1) {
                // Dotted paths are forwarded to the node that owns the parent path
                val parentPropertyPath = propertyPath.dropLast(components.last().length + 1)
                val parentNode = lookupNode(parentPropertyPath, mutableConfiguration)
                if (parentNode is Map<*, *>) {
                    val subTarget = parentNode[""]
                    if (subTarget is String) {
                        val lastKey = components.last()
                        updateConfigurationAtIdUnsafe(subTarget, mapOf(lastKey to value), depth + 1)
                    }
                }
                continue
            }

            val attachToKey = propertyPath
            var subvalue = value

            val options = getOptionsForPropertyOptionInConfiguration(attachToKey, mutableConfiguration)
            val isStatic = !(options.contains("data") || options.contains("source"))

            if (containsOptionProperty(attachToKey, mutableConfiguration) && isStatic) {
                val currentValue = getOptionProperty(attachToKey, mutableConfiguration)!!

                performActionOnNodes(currentValue) {
                    val tempId = it[""] as String?
                    if (tempId != null) {
                        removeSubscribableNode(tempId)
                        if (it["_DataTarget"] != null) {
                            Core.getDataVerseCore().removeTarget(tempId)
                        }
                    }
                }
                if (subvalue == null) {
                    removeOptionProperty(attachToKey, mutableConfiguration)
                }
            }

            if (attachToKey == "_DataTarget" && (subvalue is String || subvalue is List<*>)) {
                setOptionProperty(attachToKey, subvalue, mutableConfiguration)
                Core.getDataVerseCore().importTargetsForNode(mutableConfiguration)
            } else {
                val ancestors = listOf(id) + (mutableConfiguration["_ancestors"] as List<String>)
                if (subvalue != null) {
                    if (subvalue is Map<*, *>) {
                        subvalue = createInMemoryMap(subvalue as Map<String, Any?>, isStatic, ancestors)
                        setOptionProperty(attachToKey, subvalue, mutableConfiguration)
                    } else if (subvalue is List<*>) {
                        val newList = applyListOptions(options, subvalue as List<Any?>)
                        when (newList) {
                            is List<*> -> subvalue = createInMemoryList(newList as List<Any?>, isStatic, ancestors)
                            is Map<*, *> -> subvalue = createInMemoryMap(newList as Map<String, Any?>, isStatic, ancestors)
                            else -> subvalue = newList
                        }

                        setOptionProperty(attachToKey, subvalue, mutableConfiguration)
                    } else {
                        if (subvalue is String) {
                            embedsParseNeeded = embedsParseNeeded || subvalue!!.isNotEmpty() && subvalue!![0] == '{'
                            setOptionProperty(attachToKey, subvalue, mutableConfiguration)
                        } else if (subvalue is Long || subvalue is Float || subvalue is Boolean) {
                            setOptionProperty(attachToKey, subvalue, mutableConfiguration)
                        } else if (subvalue is Int) {
                            setOptionProperty(attachToKey, (subvalue as Int).toLong(), mutableConfiguration)
                        } else {
                            setOptionProperty(attachToKey, subvalue, mutableConfiguration)
                            Core.errorLog("ConfigurationCore updateConfiguration with unsupported value: $subvalue for key: $attachToKey")
                        }
                    }
                }
            }
        }

        if (embedsParseNeeded) {
            embedsHelper.parseEmbeds(mutableConfiguration, mutableConfiguration)
            embedsHelper.parseSourceProperty(mutableConfiguration, mutableConfiguration)
            parseInheritedValues(mutableConfiguration, mutableConfiguration)
        }
    }

    fun replaceConfigurationAtId(nodeId: String, newNodes: List<Map<String, Any?>>, ready: () -> Unit) {
        replaceConfigurationAtId(nodeId, newNodes)

        runOnNextCleanLoop(ready)
    }

    fun replaceConfigurationAtId(nodeId: String, newNodes: List<Map<String, Any?>>) {
        configurationDirty = true
        val staticConfig = newNodes.map { copyMap(it) }
        runOnLoop {
            replaceConfigurationAtIdUnsafe(nodeId, staticConfig)
        }
    }

    internal fun replaceConfigurationAtIdUnsafe(id: String, staticConfigurations: List<Map<String, Any?>>) {
        configurationDirty = true
        updateNodesWithChanges(id)

        val upperLevelMap = findParentInConfiguration(id) ?: return
        val mutableConfiguration = mutableConfigurationWithId(id)
        if (mutableConfiguration == null) {
            Core.errorLog("ConfigurationCore replaceConfigurationAtId called with missing node: $id")
            return
        }

        val ancestors = mutableConfiguration["_ancestors"] as List<String>
        performActionOnNodesAtId(id) {
            val tempId = it[""] as? String
            if (tempId != null) {
                removeSubscribableNode(tempId)
                if (it["_DataTarget"] != null) {
                    Core.getDataVerseCore().removeTarget(tempId)
                }
            }
        }

        if (staticConfigurations.isNotEmpty()) {
            val (lowerLevelObject, key) = upperLevelMap

            val options = getOptionsForPropertyOptionInConfiguration(key, mutableConfiguration)
            val isStatic = !(options.contains("data") || options.contains("source"))
            if (lowerLevelObject is Map<*, *>) {
                val subConfiguration = createInMemoryMap(staticConfigurations.first(), isStatic, ancestors)
                setOptionProperty(key, subConfiguration, lowerLevelObject as MutableMap<String, Any?>)        // Map
            } else if (lowerLevelObject is List<*>) {
                val keyPosition = Integer.parseInt(key)
                val newValues = staticConfigurations.map { createInMemoryMap(it, isStatic, ancestors) }
                (lowerLevelObject as MutableList<Any>).addAll(keyPosition, newValues)
            }
        }
    }

    fun removeConfigurationAtId(nodeId: String, callback: () -> Unit) {
        removeConfigurationAtId(nodeId)
        runOnNextCleanLoop(callback)
    }

    fun removeConfigurationAtId(nodeId: String) {
        configurationDirty = true
        runOnLoop {
            removeConfigurationAtIdUnsafe(nodeId)
        }
    }

    private fun removeConfigurationAtIdUnsafe(id: String) {
        configurationDirty = true
        updateNodesWithChanges(id)
        performActionOnNodesAtId(id) {
            val tempId = it[""] as String?
            if (tempId != null) {
                removeSubscribableNode(tempId)

                if (it["_DataTarget"] != null) {
                    Core.getDataVerseCore().removeTarget(tempId)
                }
            }
        }

        val upperLevelMap = findParentInConfiguration(id)
        if (upperLevelMap != null) {
            val (lowerLevelObject, key) = upperLevelMap

            if (lowerLevelObject is Map<*, *>) {
                (lowerLevelObject as MutableMap<String, Any>).remove(key)        // Map
            } else if (lowerLevelObject is List<*>) {
                val keyPosition = Integer.parseInt(key)
                (lowerLevelObject as MutableList<Any>).removeAt(keyPosition)
            }
        }
    }

    /**
     * Finds the container holding the node with the given id.
     *
     * @param id
     * @return Pair(superNode, key)
     */
    fun findParentInConfiguration(id: String): Pair<Any?, String>? {
        return findInConfiguration(id, configuration)
    }

    private fun findInConfigurationNodeMatches(id: String, value: Any?): Boolean {
        if (value != null && value is Map<*, *>) {
            (value as Map<String, Any?>)[""]?.let {
                if (it as String == id) {
                    return true
                }
            }

        }
        return false
    }

    private fun findInConfiguration(id: String, configuration: Any?): Pair<Any?, String>? {
        if (configuration == null)
            return null
        if (configuration is Map<*, *>) {
            for (key in getOptionProperties(configuration as Map<String, Any?>)) {
                val options = getOptionsForPropertyOption(key)
                if (options.contains("data") || options.contains("source")) {
                    return null
                }
                val e = getOptionProperty(key, configuration)
                if (findInConfigurationNodeMatches(id, e)) {
                    return Pair(configuration, key)
                }
                val innerMatch = findInConfiguration(id, e)
                if (innerMatch != null) {
                    return innerMatch
                }
            }
        } else if (configuration is List<*>) {
            for (i in 0..configuration.count() - 1) {
                val e = configuration.get(i)
                if (findInConfigurationNodeMatches(id, e)) {
                    return Pair(configuration, i.toString())
                }
                val innerMatch = findInConfiguration(id, e)
                if (innerMatch != null) {
                    return innerMatch
                }
            }
        } // We abort if it isn't a map or list. We also stop when
        // we find a property with source or data options
        return null
    }

    /**
     * Convenience to find the value for a path of the form `nodeId.subPath` in a given configuration
     *
     * Note: The node id is taken up to the first dot, so ids containing dots are not handled
     */
    internal fun valueInConfiguration(path: String, configuration: Map<String, Any?>): Any? {
        if (path.contains('.')) {
            val parts = path.split('.', limit = 2)
            val id = parts[0]
            val id_path = parts[1]

            val node = findIdInConfiguration(id, configuration)
            if (node != null) {
                return valueAtPath(id_path, node)
            }
        }
        return null
    }

    internal fun valueInStaticConfiguration(path: String): Any? {
        return valueInConfiguration(path, staticConfiguration)
    }

    internal fun findIdInConfiguration(
        nodeId: String,
        configuration: Map<String, Any?>
    ): MutableMap<String, Any?>? {
        if (configuration[""] == nodeId) {
            return configuration as MutableMap
        }
        configuration.forEach {
            val value = it.value
            if (value is List<*>) {
                (value as List<Any?>).forEach {
                    if (it is Map<*, *>) {
                        val node = findIdInConfiguration(nodeId, it as Map<String, Any?>)
                        if (node != null) {
                            return node
                        }
                    }
                }
            } else if (value is Map<*, *>) {
                val node = findIdInConfiguration(nodeId, it.value as Map<String, Any?>)
                if (node != null) {
                    return node
                }
            }
        }
        return null
    }

    /**
     * Note: This is the equivalent of `lookupNode(path, configuration)` on the current configuration
     *
     * @param path
     * @return
     */
    fun lookupNode(path: String): Any? {
        return lookupNode(path, this.configuration)
    }

    /**
     * Looks up a dotted path in the given configuration; empty path components are read as "0"
     *
     * @param path
     * @return
     */
    fun lookupNode(path: String, configuration: Any): Any? {
        val components = path.split('.').map { if (it.equals("")) "0" else it }
        return lookupNode(components, configuration)
    }

    /**
     * Walks `pathElements` through nested maps and lists.
     *
     * List elements are addressed by index, `__FIRST__`, `__LAST__` or node id (the last match wins).
     *
     * @return the node at the path, or null if there is none
     */
    fun lookupNode(pathElements: List<String>, configuration: Any): Any? {
        val key = pathElements.first()
        val remainingPathElements = if (pathElements.size > 1) pathElements.subList(1, pathElements.size) else null
        var node: Any? = null

        if (configuration is Map<*, *>) {
            node = getOptionProperty(key, configuration as Map<String, Any?>)
        } else if (configuration is List<*>) {
            var index = key.toIntOrNull()
            index = index ?: when (key) {
                "__FIRST__" -> {
                    0
                }
                "__LAST__" -> {
                    configuration.lastIndex
                }
                else -> null
            }
            if (index == null) {
                // Try looking up the key as if it were a nodeId, but iterate over the list in order to find it
                for (element in configuration as List<Any?>) {
                    if (element is Map<*, *>) {
                        if ((element as Map<String, Any>)[""] == key) {
                            node = element
                        }
                    }
                }
            } else {
                node = configuration.getOrNull(index)
            }
        } else {
            Core.getPlatform().log("** lookupNode unhandled type ${configuration::class}")
        }
        if (node != null && remainingPathElements != null) {
            return lookupNode(remainingPathElements, node)
        }
        return node
    }

}
