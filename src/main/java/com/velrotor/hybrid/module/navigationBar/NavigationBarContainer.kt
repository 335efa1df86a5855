/*
 * Hosts a single module inside a given view group. attachModule creates the module through a
 * factory that gets this container. moduleNeedsDisplay then adds the module full-size to the
 * group, themes it and marks it shown, all on the main thread. detachModule detaches the module
 * and empties the group. navigationCompleted passes a completed path on to the module as an
 * update.layout command.
 */
package com.velrotor.hybrid.module.navigationBar

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import com.velrotor.core.ApplicationCoreModuleContainerUXInterface
import com.velrotor.hybrid.Module
import com.velrotor.hybrid.applyBackgroundTheme
import com.velrotor.hybrid.module.ModuleFactory

internal class NavigationBarContainer(
    context: Context,
    lifecycle: Lifecycle,
    private val navigationView: View
) : ApplicationCoreModuleContainerUXInterface {

    private var containedModule: Module? = null

    private val moduleFactory = ModuleFactory(this, context, lifecycle)

    /**
     * navigationView must be a ViewGroup, or the constructor throws ClassCastException.
     */
    private val viewGroup: ViewGroup = navigationView as ViewGroup

    fun attachModule(moduleType: String, moduleId: String) {
        // This only stores the module. Its view is added later in moduleNeedsDisplay.
        containedModule = moduleFactory.createAndAttach(moduleType, moduleId)
    }

    fun detachModule() {
        containedModule?.detachModuleConfiguration()
        // The reference is cleared at once, but the views are removed only when the posted block
        // runs on the main thread.
        Handler(Looper.getMainLooper()).post {
            viewGroup.removeAllViews()
        }
        containedModule = null
    }

    fun applyContainerBackgroundTheme(color: String?) {
        navigationView.applyBackgroundTheme(color)
    }

    /* View callbacks */

    override fun enclosingContainerId(): String {
        TODO("Not yet implemented")
    }

    override fun moduleNeedsDisplay(moduleId: String) {
        // moduleId is not checked here, so the module currently held is the one displayed.
        Handler(Looper.getMainLooper()).post {
            containedModule?.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            // The parent check stops a second call from adding the view twice. Theming and shown()
            // still run on every call.
            if ((containedModule as View).parent == null) {
                viewGroup.addView(containedModule as View)
            }
            containedModule?.applyTheme()
            containedModule?.shown()
        }
    }

    override fun scrollToModule(moduleId: String) {
        TODO("Not yet implemented")
    }

    override fun scrollToTop() {
        TODO("Not yet implemented")
    }

    override fun defaultModuleSpacing(): Int {
        TODO("Not yet implemented")
    }

    override fun moduleSpacing(): Int {
        TODO("Not yet implemented")
    }

    fun navigationCompleted(path: String) {
        // Forward the completed navigation to the contained module
        containedModule?.navigateTo("update.layout(path=$path)")
    }
}
