/*
 * Matches every request whose group equals the given group.
 */
package com.velrotor.core

import com.velrotor.core.HttpCore.Request

internal class RequestsInGroupPredicate(private val group: String) : (Request) -> Boolean {
    override fun invoke(request: Request) = request.group == group
}
