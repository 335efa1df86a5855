/*
 * Builds a module configuration map that starts with a dynamic behaviour and the given module
 * type. Callers fill it through the setters or by copying another module, then read it with
 * toConfiguration.
 */
package com.velrotor.core

import kotlin.random.Random

class ModuleConfigurationBuilder(moduleType: String) {
    private val module: MutableMap<String, Any?> = mutableMapOf(
        "Behaviour" to "dynamic",
        "ModuleType" to moduleType
    )

    fun setBehaviour(behaviour: String) {
        // Any value other than "static", including empty text, falls back to "dynamic".
        if (behaviour == "static") {
            module["Behaviour"] = behaviour
        } else {
            module["Behaviour"] = "dynamic"
        }
    }

    fun setModuleType(type: String) {
        module["ModuleType"] = type
    }

    fun generateModuleIdWithPrefix(prefix: String) {
        // The random suffix may be negative, so the prefix "list" can give "list_-4821".
        module["Id"] = "${prefix}_${Random.nextLong()}"
    }

    fun addProperty(key: String, value: Any) {
        module[key] = value
    }

    fun addProperty(key: String, value: Any, options: String) {
        // create option with value
        // example: check existing isLiked value = storage.get_if_exist("isLiked.collection#2334")
        //          if notLiked addProperty("isLiked", true, "collection.2334")
        val optionKey = "${key}:$options"
        module[optionKey] = value
    }

    /**
     * Copies every non-null property returned by getOptionProperties, except "Id", and overwrites
     * same-named entries. It returns false and changes nothing when no configuration has that id.
     */
    fun clone(moduleId: String): Boolean {
        Core.configurationCore.configurationWithId(moduleId)?.let { sourceModule ->
            for (property in Core.configurationCore.getOptionProperties(sourceModule)) {
                val value = sourceModule[property]
                if (property != "Id" && value != null) {
                    module[property] = value
                }
            }
            return true
        }
        return false
    }

    fun toConfiguration(): Map<String, Any?> {
        return module.toMap()
    }
}
