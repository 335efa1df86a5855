/*
 * Downloads one request's URL as raw bytes and writes them to its destination path through the
 * platform layer. The request is marked DONE only once the file is confirmed to exist. Every
 * outcome is recorded in the request status: FAILED for a bad HTTP status, I/O or other errors,
 * and CANCELLED on cancellation. The load semaphore permit is released on every exit from run.
 */
package com.velrotor.core

import com.velrotor.core.HttpCore.Request
import com.velrotor.core.HttpCore.Request.Status.CANCELLED
import com.velrotor.core.HttpCore.Request.Status.DONE
import com.velrotor.core.HttpCore.Request.Status.FAILED
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException

/** Job that asynchronously loads a single data request into its destination file. */
internal class ProcessDataRequestJob(
    private val request: Request,
    private val core: HttpCore
) {
    /**
     * Inside a CoroutineScope, load a DataRequest.
     */
    suspend fun run() {
        try {
            load()
        } catch (e: IOException) {
            Core.errorLog("HttpCore.processDataRequest(${request.url}) caught IOException:\n${e.stackTraceToString()}")
            request.status = FAILED
        } catch (e: Exception) {
            if (e !is CancellationException) {
                Core.errorLog("HttpCore.processDataRequest(${request.url}) caught non-CancellationException:\n${e.stackTraceToString()}")
                request.status = FAILED
            } else {
                Core.errorLog("HttpCore.processDataRequest(${request.url}) caught CancellationException:\n${e.stackTraceToString()}")
                request.status = CANCELLED
            }
        } finally {
            core.limitLoadSemaphore.release()
        }
    }

    private suspend fun load() {
        // This is called inside run's try, so anything thrown from here on is still caught by the
        // handlers in run.
        request.markExecuted()
        val completedRequest = core.httpContentClient.request {
            url(request.url)
            timeout { requestTimeoutMillis = request.timeout * 1000 }
            method = HttpMethod.Get
        }

        // A bad status ends the load here, before the body is read, so no file is written.
        if (!completedRequest.status.isSuccess()) {
            Core.errorLog("Request failed due to response status value ${completedRequest.status.value}")
            request.status = FAILED
            return
        }

        val content: ByteArray = completedRequest.body()
        // destinationPath must be set. If it is null, the NullPointerException reaches the generic
        // catch and the request becomes FAILED.
        Core.platform.saveBinary(request.destinationPath!!, content)
        request.bytesDownload(content.size)
        // The existence check catches a save that returned without producing the file.
        if (Core.platform.fileExists(request.destinationPath!!)) {
            request.status = DONE
        } else {
            Core.errorLog("File does not exist after saveBinary(${request.destinationPath})!")
            request.status = FAILED
        }
    }
}
