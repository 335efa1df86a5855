/*
 * Asks the given entry's universe interface to handle the viewer function, with ViewerId set to id
 * and replacing any ViewerId already in the parameters, then releases the navigation lock. The
 * cast needs top to hold a universe interface.
 */
package com.velrotor.core

internal class ViewerNavigationAction(private val id: String,
                                      private val top: ApplicationCore.CurrentState?,
                                      private val viewer: NavigationHelper.Viewer,
                                      private val core: ApplicationCore) : () -> Unit {
    override fun invoke() {
        val parameters = mutableMapOf<String, String>().apply {
            putAll(viewer.parameters)
            this["ViewerId"] = id
        }
        (top?.universeInterface as ApplicationCoreUniverseInterface).handleViewerFunction(viewer.function, parameters)
        core.releaseNavigationLock()
    }
}
