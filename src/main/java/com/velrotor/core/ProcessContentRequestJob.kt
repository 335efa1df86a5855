/*
 * Fetches one request's URL as text through the shared HTTP content client, can store it in the
 * disk cache, and fulfils the request with it. run wraps load so that every exit, including
 * errors, decrements the core's content-load counter and releases a load semaphore permit.
 * Failures are reported through failedHelper, while cancellation is only logged.
 */
package com.velrotor.core

import com.velrotor.core.HttpCore.CachePolicy.LIVEONLY
import com.velrotor.core.HttpCore.Request
import com.velrotor.core.HttpCore.Request.Status.DONE
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.timeout
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import kotlinx.coroutines.sync.withLock
import java.io.IOException
import java.util.concurrent.CancellationException

/** Job that asynchronously loads a single content request. */
internal class ProcessContentRequestJob(
    private val request: Request,
    private val core: HttpCore
) {
    /**
     * Inside a CoroutineScope, load a ContentRequest.
     */
    suspend fun run() {
        // This is marked before the try, so the request counts as executed even if load throws
        // straight away.
        request.markExecuted()
        try {
            load()
        } catch (e: IOException) {
            Core.errorLog("HttpCore.processContentRequest(${request.url}) caught IOException:\n${e.stackTraceToString()}")
            if ((e is HttpRequestTimeoutException)) core.failedHelper(request) else core.failedHelper(
                request
            )
        } catch (e: Exception) {
            if (e is CancellationException) {
                Core.errorLog("HttpCore.processContentRequest(${request.url}) caught CancellationException:\n${e.stackTraceToString()}")
            } else {
                Core.errorLog("HttpCore.processContentRequest(${request.url}) caught non-CancellationException:\n${e.stackTraceToString()}")
                core.failedHelper(request)
            }
        } finally {
            // This runs after success, failure and cancellation alike, so each run returns its
            // counter slot and permit.
            core.contentLoadCounter--
            core.limitLoadSemaphore.release()
        }
    }

    private suspend fun load() {
        val completedRequest = core.httpContentClient.request {
            url(request.url)
            // The timeout is read as seconds, so a value of 30 gives a 30000 ms request timeout.
            timeout { requestTimeoutMillis = request.timeout * 1000 }
            method = HttpMethod.Get
        }
        val content: String = completedRequest.body()

        if (!completedRequest.status.isSuccess()) {
            core.failedHelper(request)
            return
        }

        // LIVEONLY requests skip caching. Other policies store the text while holding cacheLock,
        // so writes from jobs that share the lock happen one at a time.
        if (request.cachePolicy != LIVEONLY) core.cacheLock.withLock {
            core.diskCache.addContent(request.url, content)
        }

        request.bytesDownload(content.length)
        // A request that is already DONE keeps its existing content, although the download above
        // is still counted.
        if (request.status != DONE) {
            if (core.debugMode) Core.log("HttpCore: processContentRequest fulfill after load ${request.url}")
            request.content = content
            request.status = DONE
        }
    }
}
