/*
 * Finishes a container switch once the top universe interface reports whether the new container is
 * valid. On success it updates the stack entry in place: it closes a different open container, and
 * when the universe changes it records the old universe's visit, closes it and opens the new one.
 * It then records the container, defaults an empty local path to Pages.0, opens the container and
 * reports completion at path. On failure it aborts, reports the previous path and clears the
 * queued tail. Both branches release the navigation lock raised in handleContainerNavigation.
 */
package com.velrotor.core

import kotlin.jvm.internal.Ref

internal class ContainerValidationCallback(private val stackTop: ApplicationCore.CurrentState,
                                           private val containerId: String,
                                           private val universeId: String,
                                           private val core: ApplicationCore,
                                           private val localPath: Ref.ObjectRef<String>,
                                           private val path: String) : (Boolean) -> Unit {
    override fun invoke(valid: Boolean) {
        if (valid) {
            if (stackTop.currentContainerId != "" && stackTop.currentContainerId != containerId) {
                stackTop.currentContainerId = ""
                stackTop.universeInterface!!.closeContainer()
            }
            if (stackTop.currentUniverseId != universeId) {
                if (stackTop.currentUniverseId != "") {
                    core.writeLastVisited(stackTop.currentUniverseId!!)
                    stackTop.currentUniverseId = ""
                    stackTop.universeInterface!!.closeUniverse()
                }
                stackTop.currentUniverseId = universeId
                stackTop.universeInterface!!.openUniverse(universeId)
                // Only a switch on the base universe updates the last active universe. Overlays
                // leave it as it is.
                if (core.universeStack.size == 1) {
                    core.writeLastActiveUniverseToConfiguration(universeId)
                }
            }
            stackTop.currentContainerId = containerId
            if (localPath.element == "") {
                localPath.element = "Pages.0"
            }
            Core.toastCore.containerChanged()
            stackTop.universeInterface!!.openContainer(localPath.element)
            stackTop.universeInterface!!.navigateToCompletedAt(path)
            stackTop.currentContainerPath = path
            core.releaseNavigationLock()
        } else {
            stackTop.universeInterface!!.abortContainer()
            stackTop.universeInterface!!.navigateToCompletedAt(stackTop.currentContainerPath)
            core.tailNavigation = ""
            core.releaseNavigationLock()
        }
    }
}
