/*
 * Shows a horizontal row of navigation buttons built from the module's "Navigation" list. init
 * inflates the layout and finds the RecyclerView. attached() uses post to set up the list on a
 * later pass of the view's message queue. It still marks the module ready and asks the container
 * to redisplay right away, before the adapter exists. Each attach builds a new Navigation and
 * adapter and replaces the previous ones.
 */
package com.velrotor.hybrid.module

import android.content.Context
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velrotor.core.ApplicationCoreModuleContainerUXInterface
import com.velrotor.core.Core
import com.velrotor.core.Navigation
import com.velrotor.hybrid.Module
import com.velrotor.hybrid.R

class NavigationModule(
    container: ApplicationCoreModuleContainerUXInterface,
    moduleId: String,
    context: Context,
    lifecycle: Lifecycle?
) : Module(container, moduleId, context, lifecycle) {
    private val layout: View
    private var adapter: NavigationModuleListAdapter? = null
    private val recyclerView: RecyclerView

    init {
        layout = View.inflate(context, R.layout.navigation_bar_top_navigation, this)
        recyclerView = layout.findViewById(R.id.notification_navigation_layout)!!
        Core.log("** NavigationModule: init ${moduleId}")
    }

    override fun attached() {
        Core.log("** NavigationModule: attached ${moduleId}")
        post {
            // Each entry in the list must be a map with string keys. The cast is unchecked, so a
            // wrong element type only fails later, when the entry is read.
            var nativeNavigation = module.getList("Navigation") as List<Map<String, Any>>
            var navigation = Navigation(nativeNavigation)
            recyclerView.layoutManager = LinearLayoutManager(
                context,
                LinearLayoutManager.HORIZONTAL,
                false
            )

            // The enclosing container id is passed through to the adapter, which stores it.
            val adapter = NavigationModuleListAdapter(navigation, lifecycle, container.enclosingContainerId())
            this.adapter = adapter
            recyclerView.adapter = adapter
        }
        // This runs before the posted block above, so readiness is reported while the list is
        // still empty.
        isReady = true;
        container.moduleNeedsDisplay(moduleId);
    }
}
