package com.velrotor.core

data class Region (
    val name: String,
    val titles: String,
    val parameters: Map<String, Any?>,
    val configuration: Map<String, Any?>?
) {
    constructor(name: String, titles: String, parameters: Map<String, Any?>) : this(name, titles, parameters, null)

    fun toConfiguration(): Map<String, Any?> {
        // A region built by mapToRegion keeps its filtered source map. Otherwise a map with name,
        // titles and parameters is built.
        return this.configuration ?: mapOf("name" to this.name, "titles" to this.titles, "parameters" to this.parameters)
    }

    // regions are considered equal when they have the same titles
    override fun equals(other: Any?): Boolean {
        if (other is Region) {
            return titles == other.titles
        }
        return false
    }

    companion object {
        fun mapToRegion(from: Any?) : Region? {
            if (from is Map<*,*>) {
                from as Map<String, Any?>
                val helper = ConfigurationHelper(from)

                val name = helper.getPropertyString("name", "")
                val titles = helper.getPropertyString("titles", "")
                val parameters = helper.getMap("parameters")

                // If either name or titles is absent, the result is null.
                if (name != "" && titles != "") {
                    val regionConfiguration = mutableMapOf<String, Any?>()
                    from.entries.forEach {
                        // Keys starting with '_' are left out of the stored configuration.
                        if (it.key[0] != '_') { regionConfiguration[it.key] = it.value }
                    }
                    val region = Region(name, titles, parameters, regionConfiguration)
                    return region
                }
            }
            return null
        }
    }
}
