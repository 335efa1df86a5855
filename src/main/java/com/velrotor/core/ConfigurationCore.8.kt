package com.velrotor.core

class ConfigurationCore() {

    var activeConfigurationName: String? = null

    private var configuration: MutableMap<String, Any?> = mutableMapOf()

    // Mutable Config Map for updating
    private val mutableNodeMap = mutableMapOf<String, MutableMap<String,Any?>>()

    // node cache
    private val subscribableNodes = mutableMapOf<String, SubscribableNode>()

    // set of ids that should skip changes from children
    private val pauseList = mutableSetOf<String>()

    var executingWorker: String = ""

    fun valueAtPath(path: String): Any? {
        // The first segment is tried as a node id, so "header.title" reads "title" from the node
        // with id "header". If no node has that id, the whole path is resolved from the root
        // configuration instead.
        val targetId = path.substringBefore('.')
        val configurationMap = configurationWithId(targetId)
        if (configurationMap != null) {
            val pathString = path.substringAfter('.')
            return valueAtPath(pathString, configurationMap)
        }
        else {
            // Log lookups made outside the executing worker
            if (Core.platform.currentThreadIdentifier() != this.executingWorker) {
                Core.errorLog("valueAtPath unsafe usage detected, trying to access path: ${path}")
            }
            return valueAtPath(path, this.configuration)
        }
    }

    /**
     * Lookup a configurationValue by a dot-separated path with option property syntax
     */
    fun valueAtPath(path: String, configuration: Any): Any? {

        // This is the segment after the last dot, or the whole path when there is no dot. For
        // "a.b.c" it is "c".
        val lastDot = path.substringAfterLast('.')

        if (lastDot == path && configuration is Map<*, *>) { // No dots in path
            val property = path
            val returnValue = Core.configurationCore.getOptionProperty(property, configuration as MutableMap<String, Any?>)
            // "__UNDEFINED__" means the property is absent, so the lookup falls through to null.
            if (returnValue != "__UNDEFINED__"){
                return returnValue
            }
        }
        else {
            // This drops the last segment and its dot: "a.b.c" keeps "a.b".
            val pathToIt = path.dropLast(lastDot.length+1)
            val search = lookupNode(pathToIt, configuration)
            if (search != null){
                if (search is MutableMap<*,*>) {
                    val property = lastDot
                    val returnValue = Core.configurationCore.getOptionProperty(property, search as MutableMap<String, Any?>)
                    if (returnValue != "__UNDEFINED__"){
                        return returnValue
                    }
                }
                else if (search is MutableList<*>) {
                    val prop = lastDot

                    // A list can be indexed by a number, "__FIRST__" or "__LAST__". An
                    // out-of-range index or an empty list yields null rather than throwing.
                    val indexProp = prop.toIntOrNull()
                    if (indexProp != null) {
                        return search.getOrNull(indexProp)
                    }
                    if (prop == "__FIRST__") {
                        return search.firstOrNull()
                    }
                    if (prop == "__LAST__") {
                        return search.lastOrNull()
                    }
                    Core.errorLog("ValueAtPath $prop can not be used as a index in a list")
                }
            }
        }
        return null
    }

    fun dump(): String {
        return prettyPrintConfiguration(this.configuration)
    }

    /**
     * Pretty print configuration into a printable string
     */
    fun prettyPrintConfiguration (configuration: Any): String {
        val output = StringBuilder()
        output.appendLine()
        prettyPrintConfiguration(configuration, output, 0)
        return output.toString()
    }

    private fun prettySort(keys: List<String>): List<String> {
        return keys.sortedWith( Comparator<String> { s1: String, s2: String ->

            var string1 = s1
            var string2 = s2

            val propRaw1 = Core.configurationCore.getOptionProperty(string1, configuration)
            val propRaw2 = Core.configurationCore.getOptionProperty(string2, configuration)

            if (propRaw1 is Map<*,*> || propRaw1 is List<*>) {
                string1 = "zz$string1"
            } else {
                string1 = if (s1 == "Id") s1 else "zb$s1"
                if (string1 != "Module") {
                    string1 = "za$s1"
                }
            }

            if (propRaw2 is Map<*,*> || propRaw2 is List<*>) {
                string2 = "zz$string2"
                if (string2 != "Id") {
                    string2 = "zb$s1"
                }
                if (string2 != "Module") {
                    string2 = "za$s1"
                }
            }

            if (string1 > string2) 1
            else if (string1 < string2) -1
            else 0
        })
    }


    /**
     * Pretty print configuration into a printable string (recursive part)
     */
    fun prettyPrintConfiguration (configuration: Any, output: StringBuilder, level: Int) {
        val prefix = "   ".repeat(level)
        if (configuration is Map<*, *>) {
            output.append(prefix + "{")
            output.appendLine()

            val c = configuration as MutableMap<String, Any?>
            // Internal state (keys starting with '_') is never printed.
            val sortedKeys = prettySort(c.keys.toList()).filter { it[0] != '_' } // Hide values beginning with _

            for (key in sortedKeys) {
                output.append(prefix + key + " => ")
                val value = c[key] ?: "null"
                // Expanded ":data" lists print only their element count, unless the key also
                // contains "prettyprint".
                if (key.contains(":data") && !key.contains("prettyprint") && value is List<*>) {
                    output.append("..${value.size} data elements ..")
                }
                else if (value is Map<*, *> || value is List<*>) {
                    output.appendLine()
                    prettyPrintConfiguration(value, output, level + 1)
                }
                else {
                    // Scalars are printed at level 0 so they follow "key => " on the same line
                    // without indentation.
                    prettyPrintConfiguration(value, output, 0)
                }
                output.appendLine()
            }
            output.append(prefix + "}")
        }
        else if (configuration is List<*>) {
            output.append(prefix + "[")
            output.appendLine()
            for (item in configuration) {
                prettyPrintConfiguration(item ?: "null", output, level + 1)
                if (item != configuration.last()) {
                    output.append(",")
                    output.appendLine()
                }
                else {
                    output.appendLine()
                }
            }
            output.append(prefix + "]")
        }
        else if (configuration is Int || configuration is Long || configuration is Boolean || configuration is Double || configuration is Float) {
            output.append(prefix + configuration.toString())
        }
        else if (configuration is String) {
            output.append(prefix + "\"" + configuration + "\"")
        }
    }

    fun dumpSubscribableNodes() {
        Core.log("** dumpSubscribableNodes")
        for (e in subscribableNodes) {
            val changeSubs = e.value.changeSubscribers.size
            val removalSubs = e.value.removalSubscribers.size
            // Only nodes that have at least one subscriber are listed.
            if (changeSubs+removalSubs > 0) {
                Core.log("**  ${e.key} changeSub.: ${changeSubs} removalSub.: ${removalSubs}")
            }
            if (changeSubs > 0) {
                Core.log("** Change")
                for (subscriber in e.value.changeSubscribers) {
                    Core.log("**    ${subscriber.subscriberId}")
                }
                Core.log("** Removal")
                for (subscriber in e.value.removalSubscribers) {
                    Core.log("**    ${subscriber.subscriberId}")
                }
            }
        }
    }

    /**
     * Return the configurationMap of the subscribable node with the given id, or null if there is none
     */
    fun configurationWithId(id: String): MutableMap<String, Any?>? {

        val node = subscribableNodes[id]
        if (node != null) {
            return node.configuration
        }
        return null
    }

    /**
     * Add internal state to a node in the configuration (property names prefixed with _)
     */
    fun setInternalStateForId(id: String, properties: Map<String, Any?>) {
        // Lookup id
        val configuration = mutableConfigurationWithId(id)
        if (configuration != null) {
            for (key in properties.keys) {
                val value = properties[key]
                // Keys are stored with a single leading underscore, so "count" and "_count"
                // address the same entry. A null value removes the entry instead of storing it.
                val internalKey = if (key[0] == '_') key
                else "_" + key
                if (value == null) {
                    configuration.remove(internalKey) // Deleting state stuff if value is null. Not interested in persisting null
                }
                else {
                    configuration.set(internalKey, value)
                }
            }
        }
    }

    fun clearInternalState(id: String, keysForRemoval: List<String>) {
        // Lookup id
        val configuration = mutableConfigurationWithId(id)
        if (configuration != null) {
            // Names in keysForRemoval are given without the underscore. Only internal entries that
            // already exist are removed.
            val internalStateKeys = configuration.keys.filter { it[0] == '_' }
            val keysForRemovalWithUnderscore = keysForRemoval.map {
                return@map "_" + it
            }
            val intersect = internalStateKeys.intersect(keysForRemovalWithUnderscore)
            for (element in intersect) {
                configuration.remove(element)
            }
        }
    }

    /**
     * Get the internal state of a node in the configuration, with the _ prefix removed from the names
     */
    fun getInternalStateForId(id: String): MutableMap<String, Any?>? {

        // The result is an empty map when the node exists but has no internal state, and null when
        // the id is unknown.
        val res = mutableMapOf<String, Any?>()

        // Lookup id
        val configuration = mutableConfigurationWithId(id)
        if (configuration != null) {
            val filtered = configuration.filterKeys { it[0] == '_' }
            for(element in filtered) {
                // The leading underscore is stripped, so "_count" is returned as "count".
                res.set(element.key.substring(1), element.value)
            }
            return res
        }
        return null
    }

    /**
     * Store a property value for an id.
     * The same id/property is stored to make a overwrite.
     */
    fun setPersistentState(id: String, property: String, value: Any) {
        val check = toJSON(mapOf("id" to id, "property" to property, "value" to value), false)
        // The name is derived from config, id and property, so saving the same id/property again
        // overwrites the earlier value. mergePersistentState takes the configuration name as the
        // text before the first '-'.
        val persistentName = "PersistentState/${activeConfigurationName}-${id}_${property}"
        Core.platform.saveString(persistentName, check)
    }

    /**
     * Merge any persistent stuff in to configuration
     */
    private fun mergePersistentState() {
        val files = Core.platform.listFiles("PersistentState")
        for (file in files) {
            val configName = file.substringBefore('-')
            // Only state saved under the active configuration name is merged.
            if (configName == activeConfigurationName) {
                val current = Core.platform.loadString("PersistentState/${file}")
                if (current != null) {
                    try {
                        val parsed = Core.platform.parseJSON(current)
                        if (parsed != null) {
                            val id = parsed["id"] as String?
                            val property = parsed["property"] as String?
                            val value = parsed["value"]
                            // Entries lacking id, property or value are skipped. A file that fails
                            // to parse is logged and skipped, so the remaining files are still
                            // merged.
                            if (id != null && property != null && value != null) {
                                updateConfigurationAtIdUnsafe(id, mapOf(property to value))
                            }
                        }
                    }
                    catch (e: Exception) {
                        Core.errorLog("Failed to merge persistent state:\n${e}")
                    }
                }
            }
        }
    }

    /**
     * Write current configuration as JSON without internal state
     */
    fun toJSON(): String {
        return toJSON(configuration, false)
    }

    /**
     * Write current configuration as JSON and include internal state
     */
    fun toJSONWithInternalState(): String {
        return toJSON(configuration, true)
    }

    /**
     * Write JSON of element, ignoring all properties that start with '_' unless includeInternalState is set
     */
    fun toJSON(element: Any, includeInternalState: Boolean = false): String {
        val output = StringBuilder()
        toJSON(output, element, includeInternalState)
        return output.toString()
    }


    fun toJSON(output: StringBuilder, element: Any, includeInternalState: Boolean) {
        if (element is Map<*,*>) {
            @Suppress("UNCHECKED_CAST")
            val dict = element as Map<Any?, Any?>
            output.append("{")
            // Non-string keys are always written. String keys starting with '_' are written only
            // when includeInternalState is set.
            val keys = dict.keys.filter { it !is String || it[0] != '_' || includeInternalState }
            for ((index, key) in keys.withIndex()) {
                output.append("\"" + key + "\":")
                toJSON(output, dict[key]!!, includeInternalState)
                if (index < keys.size - 1) output.append(",")
            }
            output.append("}")
        }
        else if (element is MutableList<*>) {
            output.append("[")
            for ((index, item) in element.withIndex()) {
                toJSON(output, item!!, includeInternalState)
                if (index < element.size-1) output.append(",")
            }
            output.append("]")
        }
        else if (element is String) {
            output.append("\"")
            // Backslashes are escaped before quotes, so the backslashes added for quotes are not
            // doubled.
            output.append(element.replace("\\", "\\\\").replace("\"", "\\\""))
            output.append("\"")
        }
        else if (element is Boolean) {
            if (element) {
                output.append("true")
            }
            else {
                output.append("false")
            }
        }
        else {
            // Numbers and any other values are written with toString().
            output.append(element.toString())
        }
    }


    /**
     * This reads mutableNodeMap, while configurationWithId reads the configuration held by the
     * subscribable node.
     */
    fun mutableConfigurationWithId(id: String): MutableMap<String, Any?>? {
        val node = mutableNodeMap[id]
        if (node != null) {
            return node
        }

        return null
    }

    internal fun performActionOnNodesAtId(id: String, action: (node: Map<String, Any?>) -> Unit) {
        mutableConfigurationWithId(id)?.let {
            performActionOnNodes(it, action)
        }
    }

    internal fun performActionOnNodes(configuration: Any, action: (node: Map<String, Any?>) -> Unit) {
        val root = configuration
        if (root is MutableMap<*,*>) {
            val rootMutableMap = root as MutableMap<String, Any?>
            // The action sees each map before its children. Lists are traversed but never passed
            // to the action.
            action(rootMutableMap)

            // Iterate through all child elements, skip expanded data
            for ((property, child) in rootMutableMap) {
                // Children of properties with the "data" or "source" option are not visited.
                val options = getOptionsForPropertyOption(property)
                if (!options.contains("data") && !options.contains("source")) {
                    if (child != null && (child is Map<*,*> || child is List<*>)) {
                        performActionOnNodes(child, action)
                    }
                }
            }
        } else if (root is MutableList<*>) {
            for (child in root) {
                if (child != null && (child is Map<*,*> || child is List<*>)) {
                    performActionOnNodes(child, action)
                }
            }
        }
    }


    private fun pathToConfigurationSearch(id: String, core: ConfigurationCore, path: String, element: Any?): String? {
        if (element is MutableMap<*,*>) {
            val hash = element as MutableMap<String, Any?>
            // A match returns a path ending in the id itself rather than the property name that
            // led to it.
            if ((hash["Id"] as String?) == id) return "$path.$id"
            for (propertyOption in core.getOptionProperties(hash)) {
                Core.configurationCore.getPropertyForOptionProperty(propertyOption)
                val options = Core.configurationCore.getOptionsForPropertyOption(propertyOption)
                // Inherited, data and source properties are not searched.
                if (!options.contains("inherited") && !(options.contains("data") || options.contains("source"))) {
                    val child = Core.configurationCore.getOptionProperty(propertyOption, hash)
                    if (child != null) {
                        val res = pathToConfigurationSearch(id, core, "$path.$propertyOption", child)
                        if (res != null) return res
                    }
                }
            }
        }
        else if (element is MutableList<*>) {
            for ((index, child) in element.withIndex()) {
                // List elements are named by their "Id" when they have one, and by their index
                // otherwise.
                var name = index.toString()
                if (child is MutableMap<*,*>) {
                    (child["Id"] as String?)?.let {
                        name = it
                    }
                }
                if (name == id) return "$path.$id"
                val res = pathToConfigurationSearch(id, core, "$path.$name", child)
                if (res != null) return res
            }
        }
        return null
    }


    fun pathToConfiguration(id: String) : String {
        // This throws if there is no "Configuration" node. An id that cannot be found returns the
        // fixed text below, not null.
        val config: Any = Core.configurationCore.lookupNode("Configuration")!!
        val search = pathToConfigurationSearch(id, this, "Configuration", config)
        return search ?: "unable to determine path"
    }

    fun pauseChildChanges(id: String) {
        // pauseList is a set, so repeated pauses for an id are undone by a single resume.
        pauseList.add(id)
    }

    fun resumeChildChanges(id: String) {
        pauseList.remove(id)
    }
}
