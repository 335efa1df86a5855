/*
 * Delegated property for a request's priority. After each change it calls the Core.httpCore method
 * that matches the new value, passing the owning request.
 */
package com.velrotor.core

import com.velrotor.core.HttpCore.Priority
import com.velrotor.core.HttpCore.Request
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class RequestPriorityObserver(initialValue: Priority, private val request: Request) : ObservableProperty<Priority>(initialValue) {

    override fun afterChange(property: KProperty<*>, oldValue: Priority, newValue: Priority) {
        // Take some action depending on the new priority value
        if (oldValue != newValue) when (newValue) {
            Priority.LOW -> Core.httpCore.lowPriority(request)
            Priority.MEDIUM -> Core.httpCore.mediumPriority(request)
            Priority.HIGH -> Core.httpCore.highPriority(request)
            else -> {
            }
        }
    }
}
