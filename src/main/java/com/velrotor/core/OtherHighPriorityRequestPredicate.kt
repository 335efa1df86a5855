/*
 * Matches high-priority requests that belong to any group other than the given one.
 */
package com.velrotor.core

import com.velrotor.core.HttpCore.Priority
import com.velrotor.core.HttpCore.Request

internal class OtherHighPriorityRequestPredicate(private val group: String) : (Request) -> Boolean {
    override fun invoke(request: Request) =
        request.priority == Priority.HIGH && request.group != group
}
