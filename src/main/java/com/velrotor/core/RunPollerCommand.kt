/*
 * Suspending helper that runs the poller's command, so it can only be called from a coroutine or
 * another suspend function.
 */
package com.velrotor.core

internal suspend fun runPollerCommand(poller: ConfigurationCore.Poller) {
    poller.command()
}
