package com.velrotor.core

class ConfigurationCore(private val embedsHelper: ConfigurationCoreEmbedsHelper) {
    private var configuration: MutableMap<String, Any?> = mutableMapOf()
    private var staticConfiguration: Map<String, Any?> = emptyMap()
    private var configurationDirty = false
    private val nodesWithChanges = mutableSetOf<String>()
    private val templateNodeMap = mutableMapOf<String, Any>()
    fun templateWithId(nodeId: String): Any? {
        return templateNodeMap.get(nodeId)
    }

    internal fun updateNodesWithChanges(nodeId: String) {
        nodesWithChanges.add(nodeId)
        // Every id in the node's "_ancestors" list is marked as changed too; entries that are not
        // Strings are ignored.
        val ancestors = mutableConfigurationWithId(nodeId)?.get("_ancestors");
        if (ancestors is List<*>) {
            for (ancestor in ancestors) {
                if (ancestor is String) {
                    nodesWithChanges.add(ancestor)
                }
            }
        }
    }


    fun snapshotConfigurationAtId(id: String): Map<String, Any?>? {
        // The snapshot is still returned while dirty; it may not yet include queued updates.
        if (configurationDirty) Core.log("***** WARNING: ConfigurationCore.snapshotConfigurationAtId $id called while unclean")
        val nodeConfiguration = configurationWithId(id)
        return if (nodeConfiguration == null) {
            null
        } else {
            // The result is a detached deep copy without '_' keys or null values, so callers can
            // change it freely.
            copyMap(nodeConfiguration)
        }
    }

    fun staticConfigurationAtId(nodeId: String) = findIdInConfiguration(nodeId, staticConfiguration)

    internal fun copyMap(configuration: Map<String, Any?>): MutableMap<String, Any?> {
        var result: MutableMap<String, Any?> = mutableMapOf()
        for ((key, value) in configuration.entries) {
            // Keys starting with '_' are internal and are never copied, so snapshots never expose
            // fields such as "_ancestors".
            if (key[0] != '_') {
                val mapItem = value as? Map<String, Any?>
                if (mapItem != null) {
                    result.put(key, copyMap(mapItem))
                } else {
                    val listItem = value as? List<Any?>
                    if (listItem != null) {
                        result.put(key, copyList(listItem))
                    } else if (value != null) {
                        // value can be a String, Double, Boolean
                        result.put(key, value)
                    }
                }
            }
        }
        return result
    }

    internal fun copyList(configuration: List<Any?>): MutableList<Any?> {
        var result: MutableList<Any?> = mutableListOf()
        for (item in configuration) {
            val mapItem = item as? Map<String, Any?>;
            if (mapItem != null) {
                result.add(copyMap(mapItem))
            } else {
                val listItem = item as? List<Any?>;
                if (listItem != null) {
                    result.add(copyList(listItem))
                } else {
                    // Unlike copyMap, list items are kept even when null, so list positions and
                    // length are preserved.
                    result.add(item)
                }
            }
        }
        return result
    }

    /**
     * Same as copyMap but keeps null values, so a change map can carry an explicit null for a key.
     */
    private fun copyMapWithNull(configuration: Map<String, Any?>): MutableMap<String, Any?> {
        var result: MutableMap<String, Any?> = mutableMapOf()
        for ((key, value) in configuration.entries) {
            if (key[0] != '_') {
                val mapItem = value as? Map<String, Any?>
                if (mapItem != null) {
                    result.put(key, copyMapWithNull(mapItem))
                } else {
                    val listItem = value as? List<Any?>
                    if (listItem != null) {
                        result.put(key, copyListWithNull(listItem))
                    } else {
                        // value can be a String, Double, Boolean or null
                        result.put(key, value)
                    }
                }
            }
        }
        return result
    }

    private fun copyListWithNull(configuration: List<Any?>): MutableList<Any?> {
        var result: MutableList<Any?> = mutableListOf()
        for (item in configuration) {
            val mapItem = item as? Map<String, Any?>;
            if (mapItem != null) {
                result.add(copyMapWithNull(mapItem))
            } else {
                val listItem = item as? List<Any?>;
                if (listItem != null) {
                    result.add(copyListWithNull(listItem))
                } else {
                    result.add(item)
                }
            }
        }
        return result
    }


    internal fun copyMapAndResolveTemplates(configuration: Map<String, Any?>): MutableMap<String, Any?> {
        var result: MutableMap<String, Any?> = mutableMapOf()
        for ((key, value) in configuration.entries) {
            if (key[0] != '_') {
                val mapItem = value as? Map<String, Any?>
                if (mapItem != null) {
                    result.put(key, copyMapAndResolveTemplates(mapItem))
                } else {
                    val listItem = value as? List<Any?>
                    if (listItem != null) {
                        result.put(key, copyListAndResolveTemplates(listItem))
                    } else {
                        // Only String leaves can be templates; numbers, booleans and nulls pass
                        // through unchanged.
                        if (value is String) result[key] = resolveTemplateOrLeave(value) else result[key] = value
                    }
                }
            }
        }
        return result
    }

    internal fun copyListAndResolveTemplates(configuration: List<Any?>): MutableList<Any?> {
        var result: MutableList<Any?> = mutableListOf()
        for (item in configuration) {
            val mapItem = item as? Map<String, Any?>;
            if (mapItem != null) {
                result.add(copyMapAndResolveTemplates(mapItem))
            } else {
                val listItem = item as? List<Any?>;
                if (listItem != null) {
                    result.add(copyListAndResolveTemplates(listItem))
                } else {
                    if (item is String) result.add(resolveTemplateOrLeave(item)) else result.add(item)
                }
            }
        }
        return result
    }

    internal fun copyAsValue(configuration: Any): Any {
        // Scalars are returned as they are; only maps and lists are rebuilt.
        var result: Any = configuration
        val mapItem = configuration as? Map<String, Any?>; if (mapItem != null) {
            result = copyMapAsValue(mapItem)
        } else {
            val listItem = configuration as? List<Any?>; if (listItem != null) {
                result = copyListAsValue(listItem)
            }
        }
        return result
    }

    internal fun copyMapAsValue(configuration: Map<String, Any?>): MutableMap<String, Any?> {
        var result: MutableMap<String, Any?> = mutableMapOf()
        for ((key, value) in configuration.entries) {
            // Don't copy internal properties (starting with '_') or 'Id' property
            if (key[0] != '_' && key != "Id") {
                val mapItem = value as? Map<String, Any?>
                if (mapItem != null) {
                    result.put(key, copyMapAsValue(mapItem))
                } else {
                    val listItem = value as? List<Any?>
                    if (listItem != null) {
                        result.put(key, copyListAsValue(listItem))
                    } else {
                        result.put(key, value)
                    }
                }
            }
        }
        return result
    }

    internal fun copyListAsValue(configuration: List<Any?>): MutableList<Any?> {
        var result: MutableList<Any?> = mutableListOf()
        for (item in configuration) {
            val mapItem = item as? Map<String, Any?>;
            if (mapItem != null) {
                result.add(copyMapAsValue(mapItem))
            } else {
                val listItem = item as? List<Any?>;
                if (listItem != null) {
                    result.add(copyListAsValue(listItem))
                } else {
                    result.add(item)
                }
            }
        }
        return result
    }

    // Resolves a "{template:...}" identifier through the embeds helper, or returns the identifier unchanged.
    internal fun resolveTemplateOrLeave(templateIdentifier: String): Any {
        // The non-greedy ".*?" stops at the first closing brace after "{template:".
        val matchPattern = "\\{template:.*?\\}".toRegex()
        val templateMatches = matchPattern.find(templateIdentifier);
        // If pattern it not a template definition just leave it
        if (templateMatches == null) return templateIdentifier

        // Strips the first and last character, e.g. "{template:header}" becomes "template:header".
        val templateKey = templateIdentifier.substring(1, templateIdentifier.length - 1)
        // A limit of 2 keeps later colons in the name: "template:a:b" gives ["template", "a:b"].
        val templateParts = templateKey.split(':', limit = 2)

        // Resolve template via the embedsHelper
        val resolvedTemplate = embedsHelper.resolveTemplate(templateParts[1])
        // If we didn't resolve anything return the original identifier, else return the resolved value.
        return if (resolvedTemplate == null) {
            // An unresolved template is logged and left as the literal string, so callers still
            // receive a value.
            Core.errorLog("ConfigurationCore unable to resolveTemplate: " + templateParts[1])
            templateIdentifier
        } else resolvedTemplate
    }

    fun reorderListAtId(
        id: String,
        path: String,
        orderProperty: String,
        order: List<Any?>,
        callback: () -> Unit
    ) {
        reorderListAtId(id, path, orderProperty, order)
        // The callback waits for a clean loop, so it sees the reordered list if the reorder was
        // applied.
        runOnNextCleanLoop(callback)
    }

    fun reorderListAtId(
        id: String,
        path: String,
        orderProperty: String,
        order: List<Any?>
    ) {
        // Set before queuing so that reads made before the loop task runs are known to be stale.
        configurationDirty = true
        runOnLoop {
            val nodeConfig = mutableConfigurationWithId(id) ?: mutableMapOf()
            @Suppress("UNCHECKED_CAST")
            val nodes: MutableList<Any>? = (lookupNode(path, nodeConfig) as MutableList<Any>?)
            nodes?.let { nodesArray ->
                if (nodesArray.size == order.size) {
                    // Each entry of order picks the first node whose orderProperty equals it;
                    // entries with no match are dropped.
                    val unorderedNodes: MutableList<Any> = order.mapNotNull { id ->
                        nodesArray.find {
                            it is Map<*, *> && it[orderProperty] == id
                        }
                    }.toMutableList()
                    // The list is replaced only when every entry of order found a node; otherwise
                    // the list stays as it was.
                    if (unorderedNodes.size == nodesArray.size) {
                        val changesConfiguration = mapOf(path to unorderedNodes)
                        updateConfigurationAtIdUnsafe(id, changesConfiguration)
                    }
                }
            }
        }
    }

    fun updateConfigurationAtId(
        nodeId: String,
        changes: Map<String, Any?>,
        ready: () -> Unit
    ) {
        updateConfigurationAtId(nodeId, changes)
        // This task is queued after the one queued by the update call above, then it waits for a
        // clean loop before calling ready.
        runOnLoop {
            setConfigurationDirty(true)
            runOnNextCleanLoop(ready)
        }
    }

    fun updateConfigurationAtIdWithResult(
        nodeId: String,
        changes: Map<String, Any?>,
        result: (Map<String, Any?>?) -> Unit
    ) {
        updateConfigurationAtId(nodeId, changes)
        runOnLoop {
            setConfigurationDirty(true)
            runOnNextCleanLoop {
                // Receives null if no node with nodeId exists once the loop is clean.
                result(this.snapshotConfigurationAtId(nodeId))
            }
        }
    }

    fun updateConfigurationAtId(id: String, changes: Map<String, Any?>) {
        // Marked dirty at once, although the change is only applied later inside runOnLoop.
        configurationDirty = true
        // Take a snapshot of any MutableMap passed in during runOnLoop so it doesn't get modified from outside later
        val configurationSnapshot = this.copyMapWithNull(changes)
        runOnLoop {
            updateConfigurationAtIdUnsafe(id, configurationSnapshot, 0)
        }
    }

}
