/*
 * Passes the known universe ids to the top entry's universe interface. A viewer on top receives
 * nothing.
 */
package com.velrotor.core

internal class ReadyUniverseAction(private val core: ApplicationCore) : () -> Unit {
    override fun invoke() {
        core.universeStack.last().universeInterface?.ready(core.universes())
    }
}
