/*
 * Runs actions one at a time on the Default dispatcher. Each call launches a coroutine that holds
 * a shared mutex while its action runs.
 */
package com.velrotor.core.util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SerialCoroutineActions {
  private val scope = CoroutineScope(Dispatchers.Default)
  private val mutex = Mutex()

  fun launchWithLock(action: () -> Unit) {
    scope.launch {
      mutex.withLock {
        action()
      }
    }
  }

  operator fun invoke(action: () -> Unit) {
    launchWithLock(action)
  }
}
