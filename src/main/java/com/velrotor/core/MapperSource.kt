package com.velrotor.core

import kotlin.random.Random

/*  Turns JSON-array into JSON array according a template */

class MapperSource(name: String, val mappperParameters: Map<String, Any?>): DataVerseSource(name, null) {
    /**
     * The random suffix gives each instance its own id for subscribing and unsubscribing.
     */
    private val subscriberId: String = "MapperSource" + Random.nextInt().toString()

    private var sources: MutableList<Map<String, Any?>> = mutableListOf()
    private var templates: MutableList<Any?> = mutableListOf()

    private var sourceAt = ""
    private var sourceNode = ""
    private var sourcePath = ""

    private var dataIsUpdated = false

    init {
        readParameters(mappperParameters)
    }

    override fun prepareForRemoval() {
        Core.log("MapperSource $name prepareForRemoval()")
        // Removes the sourceAt subscription made in readParameters.
        Core.configurationCore.unsubscribeToChildChanges(sourceNode, subscriberId)
    }

    /**
     * Templates from "templates" come first, then those from "templateSets". This order matters
     * because mapper() picks a template by row index.
     */
    fun readParameters(newParameters: Map<String, Any?>) {
        val templatesDef = Core.configurationCore.getOptionProperty("templates", newParameters)
        if (templatesDef is List<*> && templatesDef.isNotEmpty()) {
            // handle if templates contains layout templates
            templatesDef.forEach { str ->
                if (str is Map<*,*>) {
                    templates.add(str)
                } else if (str is String) {
                    // String entries are resolved as named templates. Entries that are neither
                    // maps nor strings are dropped.
                    templates.add(Core.configurationCore.resolveTemplateOrLeave(str))
                }
            }
        }

        // Handle templatesSets if we have one, use it as source for templates used in mapper
        val templateSets = Core.configurationCore.getOptionProperty("templateSets", newParameters)

        if (templateSets is Map<*,*> && templateSets.isNotEmpty()) {
            // Sorting the keys gives a fixed template order whatever the map's order.
            val keys = templateSets.keys.filterIsInstance<String>().sorted()
            keys.forEach { key ->
                val templateDefinition = templateSets[key]
                if (templateDefinition != null) {
                    when (templateDefinition) {
                        is Map<*,*>, is List<*> -> {
                            val template = templateDefinition
                            templates.add(template)
                        }
                        is String -> {
                            val template = Core.configurationCore.resolveTemplateOrLeave(templateDefinition)
                            templates.add(template)
                        }
                    }
                }
            }
        }

        // Handle different data stores
        val sourceDef = Core.configurationCore.getOptionProperty("sources", newParameters)
        if (sourceDef is List<*> && sourceDef.isNotEmpty()) {
            sourceDef.forEach { item: Any? ->
                if (item != null) {
                    when (item) {
                        is Map<*,*> -> {
                            sources.add(item as Map<String, Any?>)
                        }
                        else -> {
                            // A non-map item is wrapped under "__VALUE__" so a template can still
                            // reach it.
                            sources.add(mapOf("__VALUE__" to item))
                        }
                    }
                }
            }
            if (sources.isNotEmpty()) {
                // Only inline sources are mapped at once. sourceAt sources are mapped when the
                // config changes.
                mapper()
            }
        }

        // as an alternative - look at changes in config and loop through the array there
        if (sources.isEmpty()) {
            if (newParameters["sourceAt"] is String) {
                sourceAt = (newParameters["sourceAt"] as String)
                // For "a.b.c" the node is "a" and the path is "b.c". Without a dot both are the
                // whole string, and no subscription is made.
                sourceNode = sourceAt.substringBefore('.')
                sourcePath = sourceAt.substringAfter('.')
                if (sourcePath != sourceNode) {
                    // as the path could potensially be longer than just a node we listen to the top node
                    Core.configurationCore.subscribeToChildChanges(sourceNode, subscriberId){ children ->
                        if (children.contains(sourcePath.substringBefore('.'))) {
                            // just one lvl deep at this level
                            // could make this code more robust supporting several levels in the end of path at some point if we decide to do so
                            val latestSource = Core.configurationCore.valueAtPath(sourceAt)
                            if (latestSource is List<*>) {
                                Core.log("MapperSource $name clearing sources updating mapper() with " + (latestSource as List<Any>).count())
                                val newList: MutableList<Map<String, Any?>> = mutableListOf()

                                // copy all values
                                latestSource.forEach { item ->
                                    if (item is Map<*,*>) {
                                        newList.add(Core.configurationCore.copyMapAsValue(item as Map<String, Any?>))
                                    } else {
                                        newList.add(mapOf("__VALUE__" to item))
                                    }
                                }
                                if (sources != newList) {
                                    sources.clear()
                                    sources.addAll(newList)
                                    Core.log("MapperSource $name changed source")
                                } else {
                                    Core.log("MapperSource $name ignored unchanged source")
                                }
                                // mapper() runs even for an unchanged source. updateValue() then
                                // decides by hash whether data changes.
                                mapper()
                            } else {
                                // clear content when the value at the path is no longer a list
                                clearValue()
                            }
                        }
                    }
                }
            }
        }

        // verify parameters
        if (templates.isEmpty()) {
            Core.errorLog("MapperSource missing templates in definition: $newParameters")
        }
        if (sources.isEmpty() && sourceAt.isNullOrBlank()) {
            Core.errorLog("MapperSource missing sources in definition: $newParameters")
        }
    }

    fun mapper() {
        if (templates.isEmpty()) return
        // fill each array element into template
        val data: MutableList<Any?> = mutableListOf()
        var index = 0
        sources.forEach { source: Map<String, Any?> ->
            // get repeating template in case we have alternative templates for odd and even row
            val template = templates[index % templates.count()]
            val dataContext: MutableMap<String, Any?> = mutableMapOf()
            // __INDEX__ is the zero-based source position as a string.
            dataContext["__INDEX__"] = index.toString()
            if (source is Map<*,*>) {
                source.keys.forEach { key ->
                    val value = source[key]
                    // Strings, Longs, Ints and Booleans reach the template as text, and lists and
                    // maps as they are. Any other value, such as a Double or null, is logged and
                    // left out of the context.
                    when (value) {
                        is String -> {
                            dataContext[key as String] = value as String
                        }
                        is Long, is Int, is Boolean-> {
                            dataContext[key as String] = value.toString()
                        }
                        is List<*>, is Map<*,*> -> {
                            // we might need to use protect clone of values to support iOS for lists and maps
                            dataContext[key as String] = value
                        }
                        else ->  Core.errorLog("Mapper ${this.name} source contains unsupported value: $value for key: $key")
                   }
                }
            }
            val embedable = Core.configurationCore.embedsHelper.applyParameters(template, dataContext)
            if (embedable != null) {
                // A template that yields a list adds each element to the result, not the list
                // itself.
                if (embedable is List<*>) {
                    data.addAll(embedable)
                } else {
                    data.add(embedable)
                }
            }
            // index counts source rows, not produced items.
            index += 1
        }

        updateValue(data.toList())
    }

    override fun resumeAction() {
        Core.log("MapperSource $name resumeAction()")
        // in case we have missed any updates we will use a random hash to make sure to get the news next time
        hash = Random.nextInt()
    }

    override fun pauseAction() {
        Core.log("MapperSource $name pauseAction()")
        // because the data object is proably out dated at the next resume event we flag that our datasource is no longer valid
        dataIsUpdated = false
    }

    fun clearValue() {
        updateValue(emptyList<Any>())
    }

    fun updateValue(value: Any) {
        if (value is List<*> && value.isEmpty()) {
            Core.log("MapperSource: $name updateValue() - clearing value")
        } else {
            Core.log("MapperSource: $name updateValue() - setting a new value")
        }
        // Never set same value twice - we need to have a diff
        if (this.hash != value.hashCode()) {
            // flag as updated to prevent unnecessary events being sent when view resume from previous source
            dataIsUpdated = true
            data = value
        }
    }

    // when diff is done we must return to wait for new events from parent source
    override fun hasValidData(): Boolean {
        return dataIsUpdated
    }
}
