/*
 * Zero-argument action that reports completion by calling doneLoading with true each time it runs.
 */
package com.velrotor.core

class LoadedSignal(private val doneLoading: (Boolean) -> Unit) : () -> Unit {

    override fun invoke() {
        doneLoading(true)
    }
}
