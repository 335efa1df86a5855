/*
 * Action that passes the property list captured at construction to the callback each time it is
 * invoked.
 */
package com.velrotor.core

class PropertiesNotifier(private val callback: (List<String>) -> Unit, private val properties: List<String>) : () -> Unit {

    override fun invoke() {
        callback(properties)
    }

}
