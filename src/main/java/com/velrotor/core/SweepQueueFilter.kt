package com.velrotor.core

import com.velrotor.core.HttpCore.Request
import com.velrotor.core.HttpCore.Request.Status.DONE

/** Matches queue entries whose request is DONE. */
internal object SweepQueueFilter : (Map.Entry<String, Request>) -> Boolean {
    /**
     * FAILED and CANCELLED entries do not match; only DONE ones do.
     */
    override fun invoke(request: Map.Entry<String, Request>) = request.value.status == DONE
}
