/*
 * Holds a named data source's parameters, data, pause state and priority, with open hooks that
 * subclasses override to react to changes. Assigning data compares its hash with the stored one
 * and, on a change, asks the configuration core to flag data sources dirty on its next clean loop.
 * Resuming does the same. A monitor handler hears the outcome once and is then cleared.
 */
package com.velrotor.core

import kotlin.properties.Delegates

open class DataVerseSource(
    val name: String,
    val baseParameters: Map<String, Any?>?
) {
    enum class Status {
        PAUSED,
        RESUMED
    }

    enum class Priority {
        HIGH,
        LOW
    }

    var parameters: MutableMap<String, Any?> = baseParameters?.toMutableMap() ?: mutableMapOf()
    var status = Status.RESUMED
    /**
     * Hooks fire only on an actual LOW-to-HIGH or HIGH-to-LOW change, and assigning the current
     * value does nothing.
     */
    var priority = Priority.LOW
        set(value) {
            if (field == Priority.LOW && value == Priority.HIGH) {
                field = value
                priorityRaiseAction()
            } else if (field == Priority.HIGH && value == Priority.LOW) {
                field = value
                priorityLowerAction()
            }
        }
    /**
     * Replacing one handler with another tells the old one CANCELLED, while setting null drops it
     * without notice.
     */
    var monitorHandler: ((String, DataVerseCore.SourceMonitorStatus) -> Unit)? = null
        set(value) {
            // Cancel Old Handler
            field?.let { handler ->
                // Only when it is replaced by a new Handler
                value?.let {
                    handler.invoke(name, DataVerseCore.SourceMonitorStatus.CANCELLED)
                }
            }
            field = value
        }
    var inlined = false
    var hash = 0
    /**
     * Changes are detected by hashCode, so a new value whose hash matches the stored one is never
     * reported.
     */
    var data: Any? by Delegates.observable<Any?>(null) { _, _, _ ->
        val newHash = data?.hashCode() ?: 0
        if (newHash != hash) {
            hash = newHash
            Core.configurationCore.runOnNextCleanLoop {
                Core.configurationCore.dataSourceDirty = true
            }
        }
    }

    fun resetDataSource() {
        data = when (data) {
            is String -> ""
            is List<*> -> emptyList<Any>()
            is Map<*, *> -> emptyMap<Any, Any>()
            is Long, is Int -> 0
            else -> null
        }
        // The observer has already run with the emptied value, which for an empty list hashes to 1
        // and marks dirty. Forcing hash back to 0 means the next data with a non-zero hash counts
        // as a change.
        hash = 0
    }

    open fun hasValidData() = true

    open fun prepareForRemoval() {}

    open fun priorityLowerAction() {}

    open fun priorityRaiseAction() {}

    fun pause() {
        if (status == Status.PAUSED) {
            return
        }
        status = Status.PAUSED

        pauseAction()
    }

    open fun pauseAction() {}

    fun resume() {
        if (status == Status.RESUMED) {
            return
        }
        status = Status.RESUMED

        resumeAction()
        Core.configurationCore.runOnNextCleanLoop {
            Core.configurationCore.dataSourceDirty = true
        }
    }

    open fun resumeAction() {}

    fun failed() {
        // Clearing the handler after invoking it means each handler hears success or failure at
        // most once.
        monitorHandler?.let { handler ->
            handler.invoke(name, DataVerseCore.SourceMonitorStatus.FAILED)
            monitorHandler = null
        }
    }

    fun succeeded() {
        monitorHandler?.let { handler ->
            handler.invoke(name, DataVerseCore.SourceMonitorStatus.SUCCEEDED)
            monitorHandler = null
        }
    }

    open fun refreshAction() {}

    fun refreshWithParameters(newParameters: Map<String, Any?>) {
        parameters = LinkedHashMap()
        baseParameters?.forEach { key, value ->
            parameters[key] = value
        }
        // A null override removes the key, so a base value can be dropped and not only replaced.
        newParameters.forEach { key, value ->
            value?.let {
                parameters[key] = it
            } ?: run {
                parameters.remove(key)
            }
        }

        refreshAction()
    }
}
