/*
 * Action that writes an error log naming the id whose configuration lookup failed, each time it is
 * invoked.
 */
package com.velrotor.core

class MissingConfigurationLogger(private val id: String) : () -> Unit {

    override fun invoke() {
        Core.errorLog("mutableConfigurationWithId failed lookup of $id")
    }

}
