package com.velrotor.core

/**
 * Helper class to access / operate on configuration.
 * It is recommended to use it after getting the configuration asynchronously with `onConfigurationAvailable`.
 *
 * ```
 * val configuration = ConfigurationHelper(API.Broadside.configuration)
 * val locationSetId = configuration.getProperty("LOCATION_SETS")?.asList?.get(0)?.asMap?.get("Id")
 * ```
 *
 * It is also possible to checkout the inner `configuration` property to get direct access to the configuration `Map`.
 * The disadvantage of this approach is that it is no longer possible to control access to the actual keys used in the code.
 */

open class ConfigurationHelper(val configuration:  Map<String, Any?>) :
    ConfigurationAccessor {

    // Base names (before ':') of all keys marked as inherited
    private val keysWithInheritance = configuration.keys.filter {
        // Any key containing "inherited" anywhere counts. Only the part before ':' is kept, so
        // "menu:inherited" yields "menu"; a key without ':' is kept whole.
        it.contains("inherited")
    }.map {
        it.substringBefore(':')
    }

    /**
     * A null argument gives an empty configuration. A non-null value that is not a Map fails the
     * cast here.
     */
    @Suppress("UNCHECKED_CAST")
    constructor(anyConfiguration: Any?): this((anyConfiguration as Map<String, Any?>?) ?: mapOf())

        /**
     * Checks if the property we are searching for can be found in the optional config shadow-tree, and also if it is present in the normal configuration-tree.
     * Returns true of found in either for easy fallback logic
     * This now takes inheritance into consideration
     */
    override fun hasProperty(key: String): Boolean {
        return Core.configurationCore.containsOptionProperty(key, configuration)
    }

    /**
     * Get a list of all properties
     */
    override fun listProperties(): List<String> {
        return Core.configurationCore.getOptionProperties(configuration)
    }

    /**
     *  returns sorted key-list
     */
    override fun listPropertiesInOrder(): List<String> {
        // Keys whose value is a Map or List are compared with a "z" prefix, so they usually sort
        // after plain-value keys. For example, "title" (a String) sorts before "items" (a List),
        // which is compared as "zitems". The comparison is by character code, so uppercase letters
        // sort before lowercase.
        return Core.configurationCore.getOptionProperties(configuration).sortedWith { s1, s2 ->
            var typeString1 = Core.configurationCore.getOptionProperty(s1, configuration)
            var typeString2 = Core.configurationCore.getOptionProperty(s2, configuration)
            var s1Key = s1
            var s2Key = s2

            if (typeString1 is Map<*, *> || typeString1 is List<*>) {
                s1Key = "z$s1"
            }
            if (typeString2 is Map<*, *> || typeString2 is List<*>) {
                s2Key = "z$s2"
            }

            if (s1Key > s2Key) {
                1
            } else if (s1Key < s2Key) {
                -1
            } else {
                0
            }
        }
    }

    /**
     * For internal use only.
     * To be used in cases where we want to identify original author of the data/specific entry.
     * This is only needed in very specific scenarios related to some special inheritance logic.
     * This will NOT return a merged version of the data structure, but instead just return the data for the specific key
     */
    fun getInheritedProperty(key: String, result: (Any?) -> Unit) {
        // The lookup is deferred to the next clean loop, so the callback runs after this method
        // has returned.
        Core.configurationCore.runOnNextCleanLoop {
            result(Core.configurationCore.getOptionPropertyMerging(key, configuration))
        }
    }

    /**
     * For internal use only.
     * To be used in cases where we want to identify original author(s) of the data/specific entry.
     * This is only needed in very specific scenarios related to some special inheritance logic.
     * This will NOT return a merged version of the data structure, but instead just return the data for the specific key
     */
    fun getInheritedProperties(keys: List<String>, result: (Map<String, Any?>) -> Unit) {
        // All keys are resolved in one deferred pass, and the callback is invoked once with a
        // read-only copy of the collected map.
        Core.configurationCore.runOnNextCleanLoop {
            val map = mutableMapOf<String, Any?>();
            for (key in keys) {
                map[key] = Core.configurationCore.getOptionPropertyMerging(key, configuration)
            }
            result(map.toMap())
        }
    }

    /**
     * Get configuration for propertyKey
     */
    override fun getProperty(key: String): Any? {
        val inheritedKeys = keysWithInheritance
        // The match is on the full key, so a path like "menu.title" is not flagged. A match is
        // only logged; the lookup still proceeds.
        if (inheritedKeys.contains(key)) {
            Core.errorLog("ConfigurationHelper attempt to lookup inherited property: $key in unsafe context")

            // make it possible to use this in a safe way by using the result-function on the inherited configuration directly instead of the indirect getProperty
        }

        val value = Core.configurationCore.valueAtPath(key, configuration)
        if (value != null) {
            // The "__UNDEFINED__" marker means "explicitly unset". It returns null without trying
            // the configuration-id fallback below.
            return if (value == "__UNDEFINED__") null else value
        }

        //If nothing has been found we look up the first path segment as a configuration id
        val base = key.substringBefore('.')
        // The fallback applies only to dotted keys. For example, "abc.title" looks up the
        // configuration with id "abc" and then reads "title" from it.
        if (base != key) {
            val baseConfig = Core.configurationCore.configurationWithId(base)
            if (baseConfig != null) {
                val property = key.substringAfter('.')
                val value = Core.configurationCore.valueAtPath(property, baseConfig)
                if (value != null && value != "__UNDEFINED__") {
                    return value
                }
            }
        }
        return null
    }

    /**
     * Get configuration for key, and convert it to a String, or returns a Default value
     * @param key String property key in configuration to lookup
     * @param default String to returns if no match is found in configuration
     * @return String representation of the value for key
     */
    override fun getPropertyString(key: String, default: String): String {
        return getPropertyStringOrNull(key) ?: default
    }

    override fun getPropertyStringOrNull(key: String): String? {
        return getProperty(key)?.let {
            // Non-strings are formatted with their string form, so 3L becomes "3" and true becomes
            // "true".
            if (it is String) it else "$it"
        }
    }

    override fun getPropertyInt(key: String, default: Int): Int {
        return getPropertyIntOrNull(key) ?: default
    }

    override fun getPropertyIntOrNull(key: String): Int? {
        val value = getProperty(key)
        // Out-of-range Long values wrap when converted. Doubles and strings like "3.5" give null,
        // so the caller's default applies.
        return when (value) {
            is Int -> value
            is Long -> value.toInt()
            is String -> value.toIntOrNull()
            else -> null
        }
    }

    override fun getPropertyBoolean(key: String, default: Boolean): Boolean {
        return getPropertyBooleanOrNull(key) ?: default
    }

    override fun getPropertyBooleanOrNull(key: String): Boolean? {
        val value = getProperty(key)

        // Numbers count as true only when exactly 1, so 2 gives false. Any string other than a
        // case-insensitive "true" gives false, not null.
        return when (value) {
            is Boolean -> value
            is Long, is Int -> ((value as Number).toLong() == 1L)
            is String -> (value.lowercase() == "true")
            else -> null
        }
    }

    /**
     * Get property as list from configuration
     *
     * @param key String property key in configuration to lookup
     * @return List<Any> from configuration or an empty list
     */
    override fun getList(key: String): List<Any?> {
        return getListOrNull(key) ?: listOf()
    }

    override fun getListOrNull(key: String): List<Any?>? {
        val value = getProperty(key)
        // Element types are not checked; only the outer List type is.
        return if (value is List<*>) {
            @Suppress("UNCHECKED_CAST")
            (value as List<Any?>)
        } else null
    }

    /**
     * Get property as Map<String, Any> from configuration
     *
     * @param key String property key in configuration to lookup
     * @return Map<String, Any> from configuration or an empty map
     */
    override fun getMap(key: String): Map<String, Any?> {
        return getMapOrNull(key) ?: mapOf()
    }

    override fun getMapOrNull(key: String): Map<String, Any?>? {
        val value = getProperty(key)
        // Keys are not checked to be Strings; the cast is unchecked.
        return if (value is Map<*,*>) {
            @Suppress("UNCHECKED_CAST")
            (value as Map<String, Any>)
        } else null
    }

    /**
     * Get configuration list as navigation
     * @param key String property key in configuration to lookup
     * @return Navigation from configuration
     */
    override fun getNavigation(key: String): Navigation {
        // getList never returns null; a missing or non-list value reaches Navigation as an empty
        // list.
        val navObject = getList(key)
            ?: return Navigation(listOf(mapOf<String, Any>()))
        return Navigation(navObject as List<Map<String, Any?>>)
    }

    /**
     * Same as getMap but returns a <ConfigurationHelper>
     */
    override fun getConfigurationHelper(key: String): ConfigurationHelper {
        // A missing or non-map value yields a helper over an empty map.
        return ConfigurationHelper(getMap(key))
    }

    override fun toConfiguration(): Map<String, Any?> {
        return configuration
    }

}
