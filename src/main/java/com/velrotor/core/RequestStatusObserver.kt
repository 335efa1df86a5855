/*
 * Delegated property for a request's status. It keeps the core's per-type counters and the
 * completion time in step with status changes, and it fires the request's callback. Counters only
 * change for queued requests: they go up on entering PENDING and down on DONE or FAILED.
 */
package com.velrotor.core

import com.velrotor.core.HttpCore.Request
import com.velrotor.core.HttpCore.Request.Status
import com.velrotor.core.HttpCore.Request.Type
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty
import kotlinx.datetime.Clock

class RequestStatusObserver(initialValue: Status, private val request: Request) : ObservableProperty<Status>(initialValue) {

    override fun afterChange(property: KProperty<*>, oldValue: Status, newValue: Status) {
        // Take some action depending on the new status value
        when (newValue) {
            Status.PENDING -> {
                // Only the CREATING-to-PENDING step counts, so a request that returns to PENDING
                // from another status is not counted twice.
                if (request.queued && oldValue == Status.CREATING) {
                    when (request.type) {
                        Type.CONTENT -> Core.httpCore.contentRequests++
                        Type.DATA -> Core.httpCore.dataRequests++
                        else -> {
                        }
                    }
                    // The second argument is false here and true for DONE, FAILED and CANCELLED.
                    request.doCallback(Status.PENDING, false)
                }
            }
            Status.DONE, Status.FAILED -> {
                // Only DONE stamps completedAt; FAILED leaves it unchanged.
                if (newValue == Status.DONE) request.completedAt = Clock.System.now().toEpochMilliseconds()
                // A failed request has ended too: the sweeper removes it without passing DONE.
                if (request.queued)
                    when (request.type) {
                        Type.CONTENT -> Core.httpCore.contentRequests--
                        Type.DATA -> Core.httpCore.dataRequests--
                        else -> {
                        }
                    }
                request.doCallback(newValue, true)
            }
            Status.CANCELLED -> {
                // Cancellation fires the callback but leaves the counters as they are.
                request.doCallback(Status.CANCELLED, true)
            }
            else -> {
            }
        }
    }
}
