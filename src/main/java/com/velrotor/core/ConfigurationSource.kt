/*
 * Mirrors one value from the configuration with the given id, at the dotted path in property, into
 * a data source. init reads it once and subscribes to change notifications for that configuration.
 * Later reads happen when a notification names the path's first segment, or on resume. updateValue
 * stores a copy as data and marks it valid; pausing clears that mark. prepareForRemoval must run
 * to end the subscription.
 */
package com.velrotor.core

import kotlin.random.Random

class ConfigurationSource(
    name: String,
    val id: String,
    val property: String
): DataVerseSource(name, null) {

    private val subscriberId = "ConfSource$id${Random.nextInt()}"
    private var baseProperty: String

    private var dataIsUpdated = false

    init
    {
        // Notifications are matched on the first segment only, so for "a.b.c" any change naming
        // "a" triggers a re-read.
        baseProperty = if (property.contains('.')) {
            property.substringBefore('.')
        } else {
            property
        }
        checkValue()

        Core.configurationCore.subscribeToChildChanges(id, subscriberId) {
            if (it.contains(baseProperty)) {
                checkValue()
            }
        }
    }

    override fun prepareForRemoval() {
        Core.configurationCore.unsubscribeToChildChanges(id, subscriberId)
    }

    override fun resumeAction() {

        // A fresh random hash will very likely differ from the value's hashCode, so resuming
        // copies the current value in again.
        val hash = Random.nextInt()
        this.hash = hash
        checkValue()
    }

    fun checkValue()
    {
        val configuration = Core.configurationCore.configurationWithId(id)
        if (configuration != null) {

            val value = Core.configurationCore.valueAtPath(property, configuration)
            if (value != null) {
                updateValue(value)
            }
        }
    }

    fun updateValue(value: Any)
    {
        // The "__UNDEFINED__" marker and strings starting with '{' are skipped, and the previous
        // data stays.
        if (value is String) {
            if (value == "__UNDEFINED__") {
                return
            }
            else if (value.startsWith('{')) {
                return
            }
        }
        if (hash != value.hashCode()) {

            dataIsUpdated = true
            data = Core.configurationCore.copyAsValue(value)
        }
    }

    override fun hasValidData(): Boolean {
        return dataIsUpdated
    }

    override fun pauseAction() {
        dataIsUpdated = false
    }
}
