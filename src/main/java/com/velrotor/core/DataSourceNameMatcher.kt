/*
 * Predicate that accepts a map whose "name" entry equals the given name; a map without that key
 * never matches.
 */
package com.velrotor.core

class DataSourceNameMatcher(private val name: String) : (Map<String, Any?>) -> Boolean {

    override fun invoke(it: Map<String, Any?>): Boolean {
        return it["name"] == name
    }
}
