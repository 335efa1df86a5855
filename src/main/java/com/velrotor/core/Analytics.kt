package com.velrotor.core

/**
 * Reads the analytics attributes from the configuration: the node with id "Analytics" holds the
 * settings, and each attribute set is a node whose plain values become strings.
 */
object Analytics {
    val config: Map<String, Any?>?
        get() = Core.configurationCore.configurationWithId("Analytics")

    fun finnishAndConvertToConfiguration(id: String): HashMap<String, String>? =
        Core.configurationCore.configurationWithId(id)?.let { toAttributes(it) }

    /** The attributes under [type] in a location node, or the node's own when it has none. */
    fun getConfigurationForLocation(type: String, location: ConfigurationNode): HashMap<String, String> {
        @Suppress("UNCHECKED_CAST")
        return toAttributes(location[type] as? Map<String, Any?> ?: location)
    }

    private fun toAttributes(node: Map<String, Any?>): HashMap<String, String> =
        HashMap(node.filterValues { it is String || it is Number || it is Boolean }.mapValues { it.value.toString() })
}
