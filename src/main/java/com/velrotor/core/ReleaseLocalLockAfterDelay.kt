/*
 * Waits for a delay clamped to 1000–10000 ms and then releases the key's local navigation lock.
 * For example, 500 waits 1000 and 30000 waits 10000.
 */
package com.velrotor.core

import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.delay

/**
 * Release the local lock
 */
internal suspend fun releaseLocalLockAfterDelay(timeoutAfter: Long, core: ApplicationCore, key: String) {
    val timeout = min(max(1000L, timeoutAfter), 10000L)
    delay(timeout)
    core.releaseLocalNavigationLock(key)
}
