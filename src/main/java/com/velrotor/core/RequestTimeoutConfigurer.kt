/*
 * Per-request timeout hook that turns the request's timeout in seconds into milliseconds, e.g. 30
 * becomes 30000.
 */
package com.velrotor.core

import com.velrotor.core.HttpCore.Request
import io.ktor.client.plugins.HttpTimeout

class RequestTimeoutConfigurer(val request: Request) : (HttpTimeout.HttpTimeoutCapabilityConfiguration) -> Unit {

    override fun invoke(config: HttpTimeout.HttpTimeoutCapabilityConfiguration) {
        config.requestTimeoutMillis = request.timeout * 1000
    }
}
