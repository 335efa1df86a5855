/*
 * Matches any request whose url equals the wrapped request's url.
 */
package com.velrotor.core

import com.velrotor.core.HttpCore.Request

class HighPriorityUrlMatch(val request: Request) : (Request) -> Boolean {

    override fun invoke(it: Request): Boolean {
        return it.url == request.url
    }
}
