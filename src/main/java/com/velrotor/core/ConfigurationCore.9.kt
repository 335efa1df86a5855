package com.velrotor.core

class ConfigurationCore {
    var dataSourceDirty = false

    var configurationDirty = false

    var dataVerseTargetsDirty = false

    var dataVerseDirty = false

    private val subscribableNodes = mutableMapOf<String, SubscribableNode>()

    private val nodesWithSubscribers = mutableSetOf<String>()

    private val mutableNodeMap = mutableMapOf<String, Map<String, Any>>()

    internal val pauseList = mutableSetOf<String>()

    val pendingDataSources: List<PendingDataSource>
    val storedChangeSubscribers: MutableMap<String, MutableList<SubscribableNode.ChangeSubscriber>>
    val storedRemovalSubscribers: MutableMap<String, MutableList<SubscribableNode.RemovalSubscriber>>


    fun subscribeToChildChanges(id: String, subscriberId: String, callback: (List<String>) -> Unit) {
        val subscribableNode = subscribableNodes[id]
        if (subscribableNode != null) subscribableNode.addChangeSubscriber(
            subscriberId, callback
        )
        else {
            Core.errorLog("ConfigurationCore subscribeToChildChanges: missing node: $id")
        }
    }

    fun unsubscribeToChildChanges(id: String, subscriberId: String) {
        // The parked list is cleaned too, so a purge cannot re-attach a subscriber that
        // unsubscribed while its node was absent.
        if (storedChangeSubscribers.containsKey(id)) storedChangeSubscribers[id]!!.removeAll {
            it.token == subscriberId
        }
        subscribableNodes[id]?.unsubscribeChange(subscriberId)
    }

    fun subscribeToRemoval(id: String, subscriberId: String, callback: () -> Unit) {
        // Unlike subscribeToChildChanges, a missing node is ignored without logging.
        subscribableNodes[id]?.addRemovalSubscriber(subscriberId, callback)
    }

    fun unsubscribeToRemoval(id: String, subscriberId: String) {
        if (storedRemovalSubscribers.containsKey(id)) storedRemovalSubscribers[id]!!.removeAll {
            it.token == subscriberId
        }
        subscribableNodes[id]?.unsubscribeRemoval(subscriberId)
    }

    /**
     * Subscribers are parked in the stored maps rather than dropped, so purgeStoredSubscribers can
     * re-attach them if a node with the same id comes back.
     */
    fun removeSubscribableNode(id: String) {
        if (subscribableNodes.containsKey(id)) {
            val node = subscribableNodes[id]!!
            for (callback in node.changeSubscribers) {
                if (!storedChangeSubscribers.containsKey(id)) storedChangeSubscribers[id] =
                    arrayListOf()
                storedChangeSubscribers[id]!!.add(callback)
            }
            for (callback in node.removalSubscribers) {
                if (!storedRemovalSubscribers.containsKey(id)) storedRemovalSubscribers[id] =
                    arrayListOf()
                storedRemovalSubscribers[id]!!.add(callback)
            }
            subscribableNodes.remove(id)
            nodesWithSubscribers.remove(id)
            mutableNodeMap.remove(id)
        }
    }

    fun needsSubscriberPurge(): Boolean {
        // Lists emptied by removeAll still count, so this stays true until a purge clears the
        // maps.
        return storedChangeSubscribers.size > 0 || storedRemovalSubscribers.size > 0
    }

    fun purgeStoredSubscribers() {
        for ((id, subscribableNode) in subscribableNodes) {
            if (storedChangeSubscribers.containsKey(id)) {
                for (callback in storedChangeSubscribers[id]!!) subscribableNode.addChangeSubscriber(
                    callback
                )
            }
            if (storedRemovalSubscribers.containsKey(id)) {
                for (callback in storedRemovalSubscribers[id]!!) subscribableNode.addRemovalSubscriber(
                    callback
                )
            }
            // Only removal entries are dropped per node, so the loop below sees removal
            // subscribers of nodes that no longer exist. Change entries for such nodes are
            // discarded by the clear.
            storedRemovalSubscribers.remove(id)
        }

        // what is left belongs to nodes that no longer exist: notify their removal subscribers
        for ((_, arrayList) in storedRemovalSubscribers) {
            for (callback in arrayList) {
                Core.configurationCore.runOnNextCleanLoop { callback.callback() }
            }
        }
        storedChangeSubscribers.clear()
        storedRemovalSubscribers.clear()
    }

    data class PendingDataSource(val nodeId: String, val property: String, val parameters: Map<String, Any?>)

    // Hash calculation - recursive
    @Suppress("UNCHECKED_CAST")
    internal fun calculateHashForNode(node: Any, depth: Int = 0): Int {
        var hash = 45067

        if (node is Map<*, *>) {
            // Keys are sorted so that map iteration order does not change the hash. For example,
            // the first key gives (45067 shl 1) = 90134, xor that key's hashCode.
            val options = Core.configurationCore.getOptionProperties(node as Map<String, Any>).sorted()
            for (option in options) {
                val value = Core.configurationCore.getOptionProperty(option, node)
                hash = (hash shl 1) xor option.hashCode()
                if (value is Map<*, *> || value is List<*>) {
                    // Collections nested deeper than depth 5 add nothing, so changes below that
                    // depth leave the hash unchanged.
                    if (depth < 5) {
                        hash = hash xor calculateHashForNode(value, depth + 1)
                    }
                } else {
                    hash = hash xor (value?.hashCode() ?: 0)
                }
            }
        } else if (node is List<*>) {
            var optionIndex = 0
            for (option in node) {
                if (option is Map<*, *> || option is List<*>) {
                    if (depth < 5) {
                        // The index is xored in so that equal items at different positions change
                        // the hash differently.
                        hash = hash xor calculateHashForNode(option, depth + 1) xor optionIndex
                    }
                } else {
                    hash = hash xor (option?.hashCode() ?: 0) xor optionIndex
                }
                optionIndex++
            }
        } else {
            // Scalars use their own hashCode and ignore the seed.
            hash = node.hashCode()
        }

        /**
         * Mutable maps keep their computed hash under "_hash".
         */
        if (node is MutableMap<*, *>)
            (node as MutableMap<String, Any>)["_hash"] = hash

        return hash
    }

    data class PartlyResolved(
        val targetNode: String,
        val targetProperty: String,
        val action: String,
        val input: String
    )

    data class DeferredLookup(
        val targetNode: String,
        val targetProperty: String,
        val sourceNode: String,
        val sourceProperty: String
    )

    internal val embedsHelper: ConfigurationCoreEmbedsHelper
    internal val deferredLookup: MutableList<DeferredLookup>
    internal val partlyResolved: MutableList<PartlyResolved>

    private var filterItems = listOf<String>()

    // Set configuration filter
    fun setConfigurationFilter(items: List<String>) {
        filterItems = items
    }
}
