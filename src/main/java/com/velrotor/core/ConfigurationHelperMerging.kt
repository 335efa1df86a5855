package com.velrotor.core

/**
 * Helper class to access / operate on configuration where the different inherit attributes have already been merged into this versions of the configuration.
 * It is recommended to use it after getting the configuration asynchronously with `onConfigurationAvailable`.
 *
 * ```
 * val configuration = ConfigurationHelperMerging(API.Broadside.configuration)
 * val locationSetId = configuration.getProperty("LOCATION_SETS")?.asList?.get(0)?.asMap?.get("Id")
 * ```
 *
 * It is also possible to checkout the inner `configuration` property to get direct access to the configuration `Map`.
 * The disadvantage of this approach is that it is no longer possible to control access to the actual keys used in the code.
 */

open class ConfigurationHelperMerging(configuration: Map<String, Any?>): ConfigurationHelper(configuration)
{
    private val inheritedProperties = mutableMapOf<String, Any?>()

    init {

        val inheritableKeys = configuration.keys.filter {
            it.contains("inherited")
        }

        // Each inherited key is resolved once, at construction. Later configuration changes are
        // not reflected in this instance.
        for (inheritedKey in inheritableKeys) {
            val key = inheritedKey.substringBefore(':')

            // The lookup uses this configuration's "Id", or an empty string if it is absent. An
            // "Id" that is not a String fails the cast.
            var inheritedProperty = Core.configurationCore.getInheritedProperty(configuration["Id"] as String? ?: "", key)
            if (inheritedProperty != null) {

                // we need to do a deep-copy not only to support the immutability in functions, but also
                // because we could have selections, and collections both coming from inherited properties
                // so we may at some point want to mutate this rather complex data structure
                if (inheritedProperty is Map<*, *>) {
                    @Suppress("UNCHECKED_CAST")
                    inheritedProperty = Core.configurationCore.copyMap(inheritedProperty as Map<String, Any>)
                }
                else if (inheritedProperty is List<*>) {
                    @Suppress("UNCHECKED_CAST")
                    inheritedProperty = Core.configurationCore.copyList(inheritedProperty as List<Any>)
                }

                // Null results are not stored, so those keys fall through to the parent lookup.
                inheritedProperties[key] = inheritedProperty
            }
        }
    }

    override fun getProperty(key: String): Any?
    {

        // Merged inherited values take precedence over the raw configuration. The parent lookup,
        // including its inherited-key log, runs only when nothing is found here.
        val value = Core.configurationCore.valueAtPath(key, inheritedProperties as Map<String, Any?>)
        if (value != null) {
            //For performance reasons we do not check for __UNDEFINED__. We rely on the fact that we cleaned the data in the initial handling
            return value
        }
        return super.getProperty(key)
    }
}
