/*
 * Status callback for content requests: it logs a request that has finished and drops a
 * still-pending request to low priority.
 */
package com.velrotor.core

import com.velrotor.core.HttpCore.Priority
import com.velrotor.core.HttpCore.Request
import com.velrotor.core.HttpCore.Request.Status

object ContentRequestStatusHandler : (Status, Request) -> Unit {

    override fun invoke(status: Status, request: Request) {
        // Branches on the request's current status, not on the status argument.
        when (request.status) {
            Status.DONE -> Core.log("HttpCore loaded ${request.url} for caching only")
            Status.PENDING -> request.priority = Priority.LOW
            else -> {
            }
        }
    }
}
