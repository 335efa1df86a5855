package com.velrotor.core

import kotlin.random.Random
import kotlin.random.nextUBytes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * An object containing functions related to Device specific information
 */
object DeviceCore {
    private val NODE_ID = "Device"
    private val UDID_PROPERTY = "udid"
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Default)
    /**
     * Serialises lookups so concurrent callers do not each generate and store a different UDID.
     */
    private val mutex = Mutex()

    suspend fun getUdidSuspending(callback: (String) -> Unit) {
        mutex.lock()

        // Check if the UDID is present in the configuration
        val configuredUdid = Core.configurationCore.valueAtPath("$NODE_ID.$UDID_PROPERTY")
        // An empty value or the literal "ModularAppUDID" counts as no UDID.
        if (configuredUdid is String && configuredUdid.isNotEmpty() && configuredUdid != "ModularAppUDID") {
            Core.log("Found UDID in configuration: $configuredUdid")
            // Every exit releases the lock before invoking callback, so callback never runs while
            // the lock is held.
            mutex.unlock()
            callback(configuredUdid)
            return
        }
        // If no valid UDID was found, generate a new one using the generateUDID function
        val udid = generateUDID()
        Core.log("No UDID in configuration - generated new: $udid")

        // Retrieve the configuration node ID from the Core singleton
        val nodeId = Core.applicationCore.getConfigurationNodeId()

        // If no valid node ID was found, hand the generated UDID to the callback without storing it
        if (nodeId == null) {
            // Without a node ID nothing is stored, so the next call generates a different UDID.
            mutex.unlock()
            callback(udid)
            return
        }
        val value = udid
        val variable = mapOf("Id" to NODE_ID, UDID_PROPERTY to value)
        val debugStateNode = mapOf(NODE_ID to variable)

        // Persistent UDID between sessions
        Core.configurationCore.setPersistentState(nodeId, NODE_ID, variable)
        // The lock is held until the update completes, so the next caller finds the stored UDID.
        Core.configurationCore.updateConfigurationAtId(nodeId, debugStateNode) {
            mutex.unlock()
            callback(udid)
        }
    }

    /**
     * Retrieves a Unique Device ID from the configuration if available, otherwise a new one will be generated
     */
    fun getUdid(callback: (String) -> Unit) {
        // Returns at once. The result arrives through callback on a background coroutine, not on
        // the caller's thread.
        scope.launch {
            getUdidSuspending(callback)
        }
    }

    /**
     * Creates a new Unique Device ID as a 64 character uppercase hex string from 32 random bytes
     */
    private fun generateUDID(): String {

        // Generate 32 random unsigned 8-bit integers
        val randomBytes = Random.nextUBytes(32)

        // Convert the random bytes to a hex string
        return randomBytes.joinToString("") {
            // toString(16) gives one or two digits. Padding keeps two per byte (10 becomes "0A"),
            // so 32 bytes always give 64 characters.
            it.toString(16).padStart(2, '0').uppercase()
        }
    }
}
