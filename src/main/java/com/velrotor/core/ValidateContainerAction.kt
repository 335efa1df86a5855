/*
 * Starts validation of the new container on the top entry's universe interface. It passes a
 * ContainerValidationCallback built from the same arguments, which finishes or aborts the switch.
 * The localPath box is shared, so its defaulting to Pages.0 is visible to anyone holding it. The
 * entry must be a universe entry.
 */
package com.velrotor.core

import kotlin.jvm.internal.Ref

internal class ValidateContainerAction(private val stackTop: ApplicationCore.CurrentState,
                                       private val containerId: String,
                                       private val universeId: String,
                                       private val core: ApplicationCore,
                                       private val localPath: Ref.ObjectRef<String>,
                                       private val path: String) : () -> Unit {
    override fun invoke() {
        stackTop.universeInterface!!.validateContainer(ContainerValidationCallback(stackTop, containerId, universeId, core, localPath, path))
    }
}
