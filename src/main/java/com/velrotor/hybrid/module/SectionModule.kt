/*
 * Shows a full-width, 250-high horizontal row built from the module's "images" list. On attach,
 * each list entry becomes a "FrontPageItem" module config; the section's own configuration is
 * expanded, those configs are added to its module list, and only then does the base attach run. A
 * missing or empty list skips the base attach.
 */
package com.velrotor.hybrid.module

import android.content.Context
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import com.velrotor.core.ApplicationCoreModuleContainerUXInterface
import com.velrotor.core.Core

class SectionModule(
    container: ApplicationCoreModuleContainerUXInterface,
    moduleId: String,
    context: Context,
    lifecycle: Lifecycle
) : HorizontalScrollModule(container, moduleId, context, lifecycle) {

    override fun defaultHeight(): Int = 250

    override fun defaultWidth(): Int = ViewGroup.LayoutParams.MATCH_PARENT

    /**
     * A single child gets no horizontal spacing.
     */
    override fun defaultHorizontalSpacing(): Int =
        if (currentModules.size > 1) super.defaultHorizontalSpacing() else 0

    override fun defaultModuleSpacing(): Int = 8

    override fun applyTheme() {
        // No theme is applied to this module
    }

    override fun attached() {
        val jobs = module.getListOrNull("images")
        if (jobs != null && jobs.isNotEmpty()) {
            val editions = jobs.map {
                mapOf(
                    "ModuleType" to "FrontPageItem",
                    "image:data" to it
                )
            }

            // super.attached() runs in the last callback, after both configuration steps have
            // completed.
            Core.applicationCore.expandConfigurationAtId(moduleId) {
                Core.applicationCore.addModulesToModuleList(moduleId, editions) {
                    super.attached()
                }
            }
        }
    }
}
