package com.velrotor.core

import kotlin.random.Random
import kotlin.random.nextUInt

/**
 * Handles embeds in the configuration based on targets and keys
 */
class ConfigurationCoreEmbedsHelper(val configurationCore: ConfigurationCore) {

    /**
     * Looks for embeds (things in braces) in the values of the given map to resolve.
     *
     * Return the keys for embeds that added their values elsewhere than the key.
     */
    fun parseEmbeds(map: Map<String, Any?>, toMap: MutableMap<String, Any?>): List<String> {

        // Looking for values wrapped in {}
        val embedKeys = mutableListOf<String>()
        val otherKeys = mutableMapOf<String, Any>()

        for ((key, value) in map) {
            if (value is String && value.length > 2 && value.first() == '{' && value.last() == '}') {
                otherKeys[key] = value
            }
        }

        // Process the keys by their embeds
        for ((key, embedObject) in otherKeys) {
            var embed = embedObject as String

            // Remove the braces
            embed = embed.removePrefix("{").removeSuffix("}")

            // Get the command and the rest, separated by :
            val parameters = embed.split(':', limit = 2)

            // Handle the embed removing it from the key so we don't try again
            if (parameters.size > 1) {
                val result = handleEmbed(key, parameters[0], parameters[1], toMap)
                if (result != null) {
                    embedKeys.add(result)
                }
            }
        }

        return embedKeys
    }

    fun handleEmbed(key: String, action: String, input: String, toMap: MutableMap<String, Any?>): String? {
        // The configuration needs an Id to be able to lookup keys
        val parentId = toMap["Id"] as? String
        if (parentId == null) {
            Core.log("handleEmbed: $key $action $input missing id in $toMap")
        }

        // Mark the key as undefined until the embed assigns its value
        toMap[key] = "__UNDEFINED__"

        when (action) {
            "source" -> {

                val propertyDict: Map<String, Any?> = createPropertySourceFromString(input)
                val property = Core.configurationCore.getPropertyForOptionProperty(key)
                val options = listOf("source") + Core.configurationCore.getOptionsForPropertyOption(key)
                val newKey: String = Core.configurationCore.keyForPropertyAndOptions(property, options)
                toMap[newKey] = propertyDict

                // Remove the old key since we now have the new one
                toMap.remove(key)

                // Return the replaced key
                return key
            }
            "resolve" -> {
                val resolved = configurationCore.resolveParentPathForKey(input, key, toMap)
                if (resolved != null) {
                    toMap[key] = resolved
                } else if (parentId != null) {

                    // Couldn't find the value. Somebody must be waiting for this property.
                    Core.configurationCore.addPartlyResolved(parentId, key, action, input)
                }
            }
            "lookup" -> {

                // Do simple lookup of a keyPath and assign it in place of the original key
                val keyPathAndKey = configurationCore.resolveParentPathForKey(input, key, toMap)
                if (keyPathAndKey != null) {

                    val id = keyPathAndKey.substringBefore('.')
                    val configkeyPath = keyPathAndKey.substringAfter('.')

                    val configToBeUsed = Core.configurationCore.mutableConfigurationWithId(id)
                    if (configToBeUsed != null) {
                        val valueToBeUsed = Core.configurationCore.valueAtPath(configkeyPath, configToBeUsed)
                        if (valueToBeUsed != null) {
                            toMap[key] = Core.configurationCore.copyAsValue(valueToBeUsed)
                            return null
                        }
                    }

                }
                if (parentId != null) {
                    // Couldn't find the value. Somebody must be waiting for this property.
                    Core.configurationCore.addPartlyResolved(parentId, key, action, input)
                }
            }
            "template" -> {

                // Find the template in the configuration and if found assign it instead of the {template:templateid}
                val templateValue = resolveTemplate(input)
                if (templateValue != null) {
                    toMap[key] = templateValue
                } else {
                    Core.errorLog("ConfigurationCore unable to resolveTemplate: $input")
                }
            }
            "mirror" -> {
                val mirroredKeyPath = configurationCore.resolveParentPathForKey(input, key, toMap)
                if (mirroredKeyPath != null) {

                    // Create a source
                    val keyPathAndKey = mirroredKeyPath.split('.', limit=2)
                    val sourceDict: Map<String, Any?> = createPropertySourceFromString("configuration,Id=${keyPathAndKey[0]},Property=${keyPathAndKey[1]}")

                    // Add the source to the key
                    val property = Core.configurationCore.getPropertyForOptionProperty(key)
                    val options = listOf("source") + Core.configurationCore.getOptionsForPropertyOption(key)
                    val newKey: String = Core.configurationCore.keyForPropertyAndOptions(property, options)
                    toMap[newKey] = sourceDict

                    // Remove the old key since we now have the new one
                    toMap.remove(key)

                    // We could have resolved immediately
                    return key
                } else {

                    // Couldn't find the value. Somebody must be waiting for this property.
                    if (parentId != null) {
                        Core.configurationCore.addPartlyResolved(parentId, key, action, input)
                    }
                }

            }
            else -> {
                Core.errorLog("ConfigurationCore unable to handle embed: $key $action $input")
            }
        }

        return null
    }

    /// Properties with "source" as an option are turned into data sources
    fun parseSourceProperty(map: Map<String, Any?>, toMap: MutableMap<String, Any?>) {

        // Make a list of all properties with source as an option
        val dataDictionaryKeys = map.keys.filter { key ->
            Core.configurationCore.getOptionsForPropertyOption(key).contains("source")
        }

        for (key in dataDictionaryKeys) {
            val value = map[key] as? Map<String, Any>
            if (value != null) {
                val property: String =  Core.configurationCore.getPropertyForOptionProperty(key)
                val options = Core.configurationCore.getOptionsForPropertyOption(key).toMutableList()
                options.remove("source")
                var newKey: String = Core.configurationCore.keyForPropertyAndOptions(property, options)

                // Mark the property without the source option as undefined
                toMap[newKey] = "__UNDEFINED__"
                // Remove the old key and value
                toMap.remove(key)

                addSourceFromMap(property, Core.configurationCore.copyMap(value), toMap)
            }
        }
    }

    /// Find template in static configuration
    internal fun resolveTemplate(staticDefinition: String): Any? {

        var result: Any? = null

        val parametersAndParameters = parseMainStringAndParameters(staticDefinition)
        val templateId = parametersAndParameters.mainString
        val parameters = parametersAndParameters.parameters

        if (templateId.contains('.')) {
            val valueToBeUsed = configurationCore.valueInStaticConfiguration(templateId)
            if (valueToBeUsed != null) {
                // Make a copy and replace values in it as needed
                result = applyParameters(valueToBeUsed, parameters)
            } else {
                Core.errorLog("ConfigurationCore unable to resolve static at: $templateId")
            }
        } else {

            val template = configurationCore.templateWithId(templateId)
            if (template != null) {
                // Make a copy and replace values in it as needed
                result = applyParameters(template, parameters)
            } else {
                Core.errorLog("ConfigurationCore unable to get template with id: $templateId")
            }
        }

        return result
    }

    /// Applies the parameters to a map, list or string, other values are returned unchanged
    internal fun applyParameters(data: Any?, parameters: Map<String, Any?>): Any? {

        var result: Any? = data
        when (result) {
            is Map<*, *> -> {
                result = applyParametersToMap(result as Map<String, Any?>, parameters)
            }
            is List<*> -> {
                result = applyParametersToList(result as List<Any?>, parameters)
            }
            is String -> {
                result = applyParametersToString(result, parameters)
            }
        }

        return result
    }

    internal fun applyParametersToMap(map: Map<String, Any?>, parameters: Map<String, Any?>): Map<String, Any?> {
        return buildMap {
            for ((key, value) in map) {
                when (val newKey = applyParametersToString(key, parameters)) {
                    is String -> put(newKey, applyParameters(value, parameters))
                    else -> continue // Drop the map value when the key was replaced by a non-string parameter
                }
            }
        }
    }

    internal fun applyParametersToList(list: List<Any?>, parameters: Map<String, Any?>): List<Any?> {
        return buildList {
            for (value in list) {
                add(applyParameters(value, parameters))
            }
        }
    }

    internal fun applyParametersToString(string: String, parameters: Map<String, Any?>): Any? {
        var result = string
        for ((key, value) in parameters) {
            val stringToFind = "[$key]"
            if (string == stringToFind) {
                // If the strings are exactly equal use whatever is in the map to allow true/false, dates and integers
                return value
            } else if (value is String) {
                // Otherwise insert the value in the string
                result = result.replace(stringToFind, value)
            }
        }


        return result
    }

    /// Creates a data source from string values
    ///
    /// - Parameter sourceString: Single string source representation name,Id=something / name
    /// - Returns: Data source as a dictionary
    ///
    /// Handles on the form:
    /// name,Id=something,desc=test
    ///
    internal fun createPropertySourceFromString(sourceString: String): Map<String, Any?> {
        var parameterMap = emptyMap<String, Any>()

        val parameters = parseMainStringAndParameters(sourceString)
        val nameOrType = parameters.mainString

        for ((key, value) in parameters.parameters) {
            var valueToUse: Any = value
            when (value) {
                "false" -> valueToUse = false
                "true" -> valueToUse = true
                else -> {
                    val asInt = value.toIntOrNull()
                    if (asInt == null) {
                        if (value.first() == '.') {
                            valueToUse = "{resolve:$value}"
                        }
                    } else {
                        valueToUse = asInt
                    }
                }
            }

            parameterMap = parameterMap + mapOf(key to valueToUse)
        }

        var result = buildMap<String, Any?> {
            if (Core.dataVerseCore.dataSourceTypes().contains(nameOrType)) {
                put("type", nameOrType)
            } else {
                put("name", nameOrType)
            }
        }
        result += parameterMap

        return result
    }

    /// Handle creation of data sources from map properties
    internal fun addSourceFromMap(sourceProperty: String, parameters: Map<String, Any?>, toMap: MutableMap<String, Any?>) {

        val mutableConfiguration = configurationCore.mutableConfigurationWithId("Root")
        val dataSources = mutableConfiguration!!["DataVerse"] as MutableList<MutableMap<String, Any>>

        // Get the current list of possible data sources, creating it if necessary
        var dataTarget = toMap["_DataTarget"] as? MutableList<Any>
        if (dataTarget == null) {
            dataTarget = mutableListOf()
        }
        toMap["_DataTarget"] = dataTarget

        val name = parameters["name"] as? String ?: ""
        var foundType = parameters["type"] as? String

        // If parameters contains anything except "name" and "type" there could be a match that exists in the parameters we have
        var mutableDataSourceDict: MutableMap<String, Any?> = mutableMapOf()
        val found: Map<String, Any>? = dataSources.find { dataSource ->
            return@find dataSource["name"] == name
        }

        // Check if we can reference the source instead as the parameters are no different
        if (found != null) {
            val extraParams = parameters.filterKeys { it != "type" && it != "name"  }
            if (extraParams.isEmpty()) {
                dataTarget.add("$sourceProperty:$name")
                Core.dataVerseCore.importTargetsForNode(toMap)
                return
            }
            // Make a copy of the found one
            mutableDataSourceDict = configurationCore.copyMapAsValue(found)
            foundType = found["type"] as? String
            // Make the name unique
            mutableDataSourceDict["name"] = foundType + Random.nextUInt().toString()
        }

        if (foundType == null) {
            Core.errorLog("ConfigurationCore addSourceFromMap unable to add: $parameters")
            return
        }

        // Without a found source, start the definition from type and name
        if (mutableDataSourceDict.isEmpty()) {
            mutableDataSourceDict["type"] = foundType
            mutableDataSourceDict["name"] = parameters["name"] as? String ?: foundType + Random.nextUInt().toString()
        }

        mutableDataSourceDict["inlined"] = true

        // Add parameters to the end overriding if they already exist
        mutableDataSourceDict.putAll(parameters
                // Name has already been handled
                .filterKeys { it != "name" }
        )

        // Wrap up adding a source to the main DataVerse
        val dataSourceName = mutableDataSourceDict["name"] as? String
        if (dataSourceName == null) {
            Core.errorLog("ConfigurationCore addSourceFromMap unable to determine name " + parameters)
            return
        }

        // Handle possible references in properties
        var canAddToConfigWithoutResolving: Boolean = true
        for ((key, value) in mutableDataSourceDict) {
            if (value is String && value.length > 2 && value.first() == '{' && value.last() == '}') {
                val cleanString = value.removePrefix("{").removeSuffix("}")
                val command = cleanString.split(':', limit = 2)

                if (command[0] == "lookup") {

                    // Do simple lookup of a keyPath and assign it in place
                    var resolved = false
                    val resolvedlookup = configurationCore.resolveParentPathForKey(command[1], key, toMap)
                    if (resolvedlookup != null) {
                        val id = resolvedlookup.substringBefore('.')
                        val configkeyPath = resolvedlookup.substringAfter('.')

                        val configToBeUsed = Core.configurationCore.mutableConfigurationWithId(id)
                        if (configToBeUsed != null) {
                            val valueToBeUsed = Core.configurationCore.valueAtPath(configkeyPath, configToBeUsed)
                            if (valueToBeUsed != null) {
                                resolved = true
                                mutableDataSourceDict[key] = Core.configurationCore.copyAsValue(valueToBeUsed)
                            }
                        }
                    }
                    if (!resolved) {
                        canAddToConfigWithoutResolving = false
                    }
                }

                if (command[0] == "resolve") {

                    // Do a defer resolve
                    val resolved = configurationCore.resolveParentPathForKey(command[1], key, toMap)
                    if (resolved != null) {
                        mutableDataSourceDict[key] = resolved
                    } else {
                        canAddToConfigWithoutResolving = false
                    }
                }
            }
        }

        if (canAddToConfigWithoutResolving) {
            // All references were resolved, add the data source now
            dataTarget.add("$sourceProperty:$dataSourceName")
            configurationCore.addDataSourceToConfiguration(mutableDataSourceDict)
            Core.dataVerseCore.importTargetsForNode(toMap)
        } else {

            // A reference couldn't be resolved, defer adding the data source
            val parentId = toMap["Id"] as? String
            if (parentId != null) {
                configurationCore.addDataSourceIfResolvable(parentId, sourceProperty, parameters)
            }
        }
    }

    private fun parseMainStringAndParameters(string: String): MainStringAndParameters {
        val parameterList = string.split(",", limit = 2)
        val nameOrType = parameterList[0]
        val parameters = if (parameterList.count() == 2) ParameterStringHelper.parseParameters(parameterList[1]) else mapOf()

        return MainStringAndParameters(nameOrType, parameters)
    }

    data class MainStringAndParameters(
            val mainString: String,
            val parameters: Map<String, String>
    )
}
