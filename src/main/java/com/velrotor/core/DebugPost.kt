/*
 * Sends a POST with an optional string body to the given endpoint and logs the response body as
 * text, for debugging.
 */
package com.velrotor.core

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod

@Suppress("UNUSED")
suspend fun debugPost(httpClient: HttpClient, endpoint: String, body: String?) {
    val httpResponse = HttpStatement(HttpRequestBuilder().apply {
        url(endpoint)
        setBody(body)
        method = HttpMethod.Post
    }, httpClient)
    Core.log(buildString {
        append("HttpCore: debugPost() result at\n")
        // execute() sends the request here, and the whole response body is read as a String before
        // it is logged.
        append("${httpResponse.execute().call.body<String>()}")
    })
}
