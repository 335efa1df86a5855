/*
 * Makes a ScrollModule that always scrolls vertically; the direction is set in an init block,
 * which runs after ScrollModule's own construction.
 */
package com.velrotor.hybrid.module

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
import com.velrotor.core.ApplicationCoreModuleContainerUXInterface

open class VerticalScrollModule(
    container: ApplicationCoreModuleContainerUXInterface,
    moduleId: String,
    context: Context,
    lifecycle: Lifecycle
) : ScrollModule(container, moduleId, context, lifecycle), ApplicationCoreModuleContainerUXInterface {

    init {
        initWithScrollDirection(RecyclerView.VERTICAL)
    }
}
