/*
 * Runs each submitted suspend action in a background coroutine on Dispatchers.Default, and a
 * shared Mutex lets only one action run at a time.
 */
package com.velrotor.core.util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SerialCoroutineSuspendActions {

    private val scope = CoroutineScope(Dispatchers.Default)
    private val mutex = Mutex()

    fun launchWithLock(action: suspend () -> Unit) {
        scope.launch {
            mutex.withLock {
                action()
            }
        }
    }

    /**
     * Lets an instance be called like a function, for example actions { ... }.
     */
    operator fun invoke(action: suspend () -> Unit) {
        launchWithLock(action)
    }
}
