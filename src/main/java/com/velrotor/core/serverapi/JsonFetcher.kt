/*
 * Fetches a URL through Core.httpCore and turns the JSON body into a T with the supplied parser,
 * reporting the outcome to suspend callbacks. The status callback passed to loadContentURL sets
 * the request priority while the request is pending. On DONE, FAILED or CANCELLED, it hands the
 * handling to the SerialCoroutineSuspendActions instance that every fetch on this object shares. A
 * parsed value goes to onSuccess. A null JSON parse, a parser exception, a failure or a
 * cancellation goes to onError instead.
 */
package com.velrotor.core.serverapi

import com.velrotor.core.Core
import com.velrotor.core.HttpCore
import com.velrotor.core.util.SerialCoroutineSuspendActions
import kotlin.reflect.KClass

class JsonFetcher<T>(
        val parser: (map: Map<String, Any?>) -> T,
        val httpParameters: HttpCore.HttpParameters = HttpCore.HttpParameters(),
        val requestPriority: HttpCore.Priority? = null,
        val logPrefix: String = "JsonFetcher"
) {

    /**
     * Uses the class's simple name as the log prefix. It falls back to "AnonymousJsonFetcher" when
     * simpleName is null, as it is for anonymous classes.
     */
    constructor(
            parser: (map: Map<String, Any?>) -> T,
            httpParameters: HttpCore.HttpParameters,
            requestPriority: HttpCore.Priority?,
            classLogPrefix: KClass<*>
    ) : this(parser, httpParameters, requestPriority, classLogPrefix.simpleName ?: "AnonymousJsonFetcher")

    private val serialCoroutineSuspendActions = SerialCoroutineSuspendActions()

    fun fetch(url: String, callback: suspend (T?) -> Unit) {
        // Success passes the parsed value and every error passes null, so if T is nullable a null
        // result cannot be told apart from a failure.
        fetch(url, { parsed -> callback(parsed) }, { callback(null) })
    }

    fun fetch(url: String, onSuccess: suspend (T) -> Unit, onError: suspend () -> Unit) {
        Core.httpCore.loadContentURL(url, httpParameters) { status, httpRequest ->
            when (status) {
                HttpCore.Request.Status.PENDING -> {
                    // assign priority to the pending request
                    requestPriority?.also { httpRequest.priority = it }
                }
                HttpCore.Request.Status.DONE -> {
                    // fetch is done, parse the response
                    serialCoroutineSuspendActions.invoke {
                        // Relies on a DONE request carrying content; if it is null, this throws
                        // before either callback is reached.
                        val response = httpRequest.content!!
                        // parse response to JSON
                        val parsed = Core.platform.parseJSON(response)
                        // A null result from parseJSON counts as a failure and goes to onError,
                        // the same path as a parser exception.
                        if (parsed != null) {
                            val parseResult = try {
                                parser(parsed)
                            } catch (e: Exception) {
                                errorLog("error parsing response from $url: ${e.message}")
                                onError()
                                // Leaves the queued action after onError, so onSuccess is not also
                                // called for the same response.
                                return@invoke
                            }
                            // successful request and parsing
                            log("request and parsing response from $url succeeded")
                            onSuccess(parseResult)
                        } else {
                            // parsing of the response failed
                            errorLog("error parsing response from $url")
                            onError()
                        }
                    }
                }
                // Failure and cancellation share one path; statuses other than these and PENDING
                // or DONE are ignored.
                HttpCore.Request.Status.FAILED,
                HttpCore.Request.Status.CANCELLED -> {
                    serialCoroutineSuspendActions.invoke {
                        // request failed or was cancelled
                        errorLog("request to $url failed with status ${status.name}")
                        onError()
                    }
                }
                else -> {}
            }
        }
    }

    /**
     * Every message carries the same "**** prefix:" marker so this fetcher's lines can be picked
     * out of the shared log.
     */
    private fun log(message: String) = Core.log("**** $logPrefix:  $message")

    private fun errorLog(message: String) = Core.errorLog("**** $logPrefix:  $message")

}
