/*
 * Returns true when no entry in modules has a String Id equal to the module's Id. A module whose
 * Id is null or not a String therefore always counts as absent.
 */
package com.velrotor.core

internal class ModuleNotInListPredicate(private val modules: List<Map<String, Any?>>) : (Map<String, Any?>) -> Boolean {
    override fun invoke(module: Map<String, Any?>): Boolean {
        var foundModule: Map<String, Any?>? = null
        modules.forEach { searchForModule ->
            if (searchForModule["Id"] is String && searchForModule["Id"] == module["Id"]) {
                foundModule = searchForModule
            }
        }
        return foundModule == null
    }
}
