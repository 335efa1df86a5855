/*
 * Refreshes at once when the configuration is not flagged dataVerseDirty. Otherwise it goes
 * through refreshSourceWithParameters, which schedules the refresh for the next clean loop.
 */
package com.velrotor.core

internal class RefreshSourceAction(private val name: String, private val parameters: Map<String, Any?>, private val core: ApplicationCore) : () -> Unit {
    override fun invoke() {
        if (!Core.configurationCore.dataVerseDirty) {
            Core.dataVerseCore.refreshWithParameters(name, parameters)
        } else {
            core.refreshSourceWithParameters(name, parameters)
        }
    }
}
