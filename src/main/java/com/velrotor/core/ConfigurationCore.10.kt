package com.velrotor.core

import kotlin.random.Random
import kotlin.random.nextUInt

class ConfigurationCore {
    // This is the actual configuration that holds all the other stuff again
    var configuration = mutableMapOf<String, Any>()

    private val nodesWithSubscribers = mutableSetOf<String>()
    private val nodesWithChanges = mutableSetOf<String>()

    data class Poller(
        val name: String,
        val interval: Long,
        var accumulatedDelay: Long,
        val command: () -> Unit,
    )

    class SubscribableNode(private val id: String, val configuration: Map<String, Any>) {
        data class RemovalSubscriber(val subscriberId: String, val callback: () -> Unit)
        data class ChangeSubscriber(val subscriberId: String, var callback: (List<String>) -> Unit)

        // A random sentinel that means "no child hashes recorded". It is restored when the last
        // change subscriber leaves.
        private val initialHash = Random.nextInt()
        private var hash = initialHash
        private var configurationHashes = mutableMapOf<String, Int>()
        // The random suffix keeps this node's run-once task distinct, so changes found in several
        // clean passes collapse into a single report.
        private val runOnceId = "runOnce${id}${Random.nextUInt()}"

        val removalSubscribers = mutableListOf<RemovalSubscriber>()
        val changeSubscribers = mutableListOf<ChangeSubscriber>()

        var unreportedChanges = setOf<String>()

        fun addChangeSubscriber(subscriberId: String, callback: (List<String>) -> Unit) {
            Core.configurationCore.runOnLoop {
                // Subscribing again with the same id replaces the callback instead of adding a
                // second entry.
                val subscriber = changeSubscribers.firstOrNull { subscriberId == it.subscriberId }
                if (subscriber != null) {
                    subscriber.callback = callback
                } else {
                    addChangeSubscriber(ChangeSubscriber(subscriberId, callback))
                }
                if (Core.configurationCore.pauseList.contains(id)){
                    // No hashes have been recorded yet, so seed random child hashes. Once the
                    // pause ends, every key then compares as changed and is reported.
                    if (hash == initialHash) {
                        initializeChildHashes()
                    }
                    // While paused, the node is only marked as changed. The report waits until the
                    // pause ends, when clean() can compute hashes.
                    Core.configurationCore.nodesWithChanges.add(id)
                } else {
                    // Renew hash values so no change report is triggered falsely
                    if (hash == initialHash) {
                        recordChildHashes()
                    }
                    // Report node for configuration change
                    val keys = configurationHashes.keys.toList()
                    // A new subscriber is told about every current key, one clean loop later. The
                    // key list is copied now, so later changes do not alter this first report.
                    Core.configurationCore.runOnNextCleanLoop { callback(keys) }
                }
            }
        }

        // This overload does not go through runOnLoop and never seeds or reports hashes.
        internal fun addChangeSubscriber(subscriber: ChangeSubscriber) {
            changeSubscribers.add(subscriber)
            Core.configurationCore.nodesWithSubscribers.add(id)
        }

        fun addRemovalSubscriber(subscriberId: String, callback: () -> Unit) {
            removalSubscribers.add(RemovalSubscriber(subscriberId, callback))
        }

        internal fun addRemovalSubscriber(subscriber: RemovalSubscriber) {
            removalSubscribers.add(subscriber)
        }

        fun unsubscribeChange(subscriberId: String) {
            Core.configurationCore.runOnLoop {
                changeSubscribers.removeAll { it.subscriberId == subscriberId }
                if (changeSubscribers.size == 0) {
                    // clean() will not reset the hash when there are no subscribers
                    Core.configurationCore.nodesWithSubscribers.remove(id)
                    // force loading full node configuration when the next subscriber is added
                    hash = initialHash
                }
            }
        }

        fun unsubscribeRemoval(subscriberId: String) {
            removalSubscribers.removeAll { it.subscriberId == subscriberId }
        }

        fun clean(): Boolean {
            // No subscribers, no need to compute a new hash
            if (changeSubscribers.size == 0) {
                return true
            }
            if (Core.configurationCore.pauseList.contains(id)){
                // A paused node is left uncleaned. Its stored hash stays unchanged, so the change
                // is still detected after the pause.
                return false
            }
            val newHash = calculateHash()
            if (hash != newHash) {
                // collect changes that has not been reported so far
                unreportedChanges +=  listChanges()

                // Report changes soon but not in this clean loop
                Core.configurationCore.runOnceOnNextCleanLoop(runOnceId) {
                    // An earlier run may already have drained the set, leaving nothing to report.
                    if (unreportedChanges.isNotEmpty()) {
                        // The copy lets callbacks subscribe or unsubscribe without disturbing this
                        // iteration.
                        val changeSubscribersCopy = changeSubscribers.toList()
                        val changesCopy = unreportedChanges.toList()
                        // Reset the list before calling subscribers to cope with a configuration change in the subscriber callback
                        unreportedChanges = emptySet()
                        for (subscriber in changeSubscribersCopy) {
                            subscriber.callback(changesCopy)
                        }
                    }
                }

                // update hash values for next change cycle
                recordChildHashes()
                // The node hash is stored after the child hashes, so the next clean() compares
                // against this state.
                hash = newHash
            }
            return true
        }

        private fun listChanges(): List<String> {
            val changes = mutableListOf<String>()
            Core.configurationCore.mutableConfigurationWithId(id)?.let { node ->
                Core.configurationCore.getOptionProperties(node).forEach { key ->
                    Core.configurationCore.getOptionProperty(key, node)?.let { value ->
                        if (value != "__UNDEFINED__") {
                            val storedHash = configurationHashes[key]
                            if (storedHash != null) {
                                // Map values carry a precomputed "_hash"; other values are hashed
                                // here.
                                val valueHash = if (value is MutableMap<*, *>) {
                                    value["_hash"] as Int
                                } else {
                                    Core.configurationCore.calculateHashForNode(value)
                                }
                                if (storedHash != valueHash) {
                                    changes.add(key)
                                }
                            } else {
                                // A key with no stored hash is new, so it counts as a change.
                                changes.add(key)
                            }
                        }
                    }
                }
            }
            return changes.toList()
        }

        private fun calculateHash(): Int {
            val node = Core.configurationCore.mutableConfigurationWithId(id)
            if (node != null) {
                return Core.configurationCore.calculateHashForNode(node)
            } else {
                Core.errorLog("ConfigurationCore SubscribableNode calculateHash called on missing node: $id")
            }
            // A missing node hashes to -1. That value differs from any seeded hash, so listChanges
            // runs and finds nothing.
            return -1;
        }

        private fun recordChildHashes() {
            // Clearing first drops hashes of keys that no longer exist.
            configurationHashes.clear()
            val node = Core.configurationCore.mutableConfigurationWithId(id)
            if (node != null) {
                Core.configurationCore.getOptionProperties(node).forEach { key ->
                    val value = Core.configurationCore.getOptionProperty(key, node)
                    if (value != null){
                        val hash = if (value is MutableMap<*, *> && value["_hash"] is Int) {
                            value["_hash"] as Int
                        } else {
                            Core.configurationCore.calculateHashForNode(value)
                        }
                        configurationHashes[key] = hash
                    } else {
                        Core.log("***** node: $id has null value for: $key")
                    }
                }
            }
        }

        private fun initializeChildHashes() {
            val node = Core.configurationCore.mutableConfigurationWithId(id)
            if (node != null) {
                Core.configurationCore.getOptionProperties(node).forEach { key ->
                    val value = Core.configurationCore.getOptionProperty(key, node)
                    if (value != null){
                        configurationHashes[key] = Random.nextInt()
                    }
                }
            }
        }

        // A node without "_ancestors" has no ancestors.
        fun getAncestors(): List<String> = configuration["_ancestors"] as List<String>? ?: listOf()
    }
}
