/*
 * Action that signals completion by calling doneLoading with true; only code in this module can
 * construct it.
 */
package com.velrotor.core

class RevertDoneNotifier internal constructor(private val doneLoading: (Boolean) -> Unit) :
    () -> Unit {
    override fun invoke() {
        doneLoading(true)
    }
}
