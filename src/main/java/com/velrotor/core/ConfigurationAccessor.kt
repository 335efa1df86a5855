/*
 * Declares read access to a configuration. Properties are read by key in string, int and boolean
 * forms, each with a default value (empty string, 0 or false unless given) or as null when absent.
 * Lists, maps and property names can also be read, and the whole configuration can be exported as
 * a map. A navigation lookup takes a key that defaults to "Navigation".
 */
package com.velrotor.core

interface ConfigurationAccessor {
    /** Base property methods */
    fun hasProperty(propertyKey: String): Boolean
    fun getConfigurationHelper(propertyKey: String): ConfigurationHelper
    fun getProperty(propertyKey: String): Any?
    fun getPropertyString(propertyKey: String, defaultValue: String = ""): String
    fun getPropertyStringOrNull(propertyKey: String): String?
    fun getPropertyInt(propertyKey: String, defaultValue: Int = 0): Int
    fun getPropertyIntOrNull(propertyKey: String): Int?
    fun getPropertyBoolean(propertyKey: String, defaultValue: Boolean = false): Boolean
    fun getPropertyBooleanOrNull(propertyKey: String): Boolean?
    fun listProperties(): List<String>
    fun listPropertiesInOrder(): List<String>
    fun getList(propertyKey: String): List<Any?>
    fun getListOrNull(propertyKey: String): List<Any?>?
    fun getMap(propertyKey: String): Map<String, Any?>
    fun getMapOrNull(propertyKey: String): Map<String, Any?>?
    fun toConfiguration(): Map<String, Any?>

    /** Navigation */
    fun getNavigation(navigationKey: String = "Navigation"): Navigation
}
