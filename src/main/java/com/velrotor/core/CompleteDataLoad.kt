/*
 * Moves a pending request to DONE after marking it executed; any other status is left alone.
 */
package com.velrotor.core

import com.velrotor.core.HttpCore.Request
import com.velrotor.core.HttpCore.Request.Status

suspend fun completeDataLoad(request: Request) {
    if (request.status == Status.PENDING) {
        request.markExecuted()
        request.status = Status.DONE
    }
}
