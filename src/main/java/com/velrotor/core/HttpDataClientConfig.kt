/*
 * Data client setup: timeout plugin plus automatic retries with exponential backoff between
 * attempts.
 */
package com.velrotor.core

import io.ktor.client.HttpClientConfig
import io.ktor.client.plugins.HttpRequestRetry
import io.ktor.client.plugins.HttpTimeout
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

object HttpDataClientConfig : (HttpClientConfig<*>) -> Unit {

    override fun invoke(httpConfig: HttpClientConfig<*>) {
        httpConfig.install(HttpTimeout)
        httpConfig.install(HttpRequestRetry) {
            // Two retries means at most three attempts per request.
            maxRetries = 2
            // Any status outside 200–299, including 4xx, triggers a retry.
            retryIf { _, response ->
                !response.status.isSuccess()
            }
            retryOnExceptionIf { _, cause ->
                // Retry on everything except coroutine cancellation
                cause !is CancellationException
            }
            exponentialDelay()
        }
    }
}
