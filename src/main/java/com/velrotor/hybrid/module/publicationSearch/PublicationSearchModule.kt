/*
 * Shows publication search hits as a list of front-page items. When the watched "state" property
 * changes, it parses that state into search data and turns each hit into a FrontPageItem module
 * map. It then writes that list under "modules" into this module's own configuration. The
 * completion callback marks the module ready and asks both the module and its container to redraw.
 */
package com.velrotor.hybrid.module.publicationSearch

import android.content.Context
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import com.velrotor.core.ApplicationCoreModuleContainerUXInterface
import com.velrotor.core.ConfigurationHelper
import com.velrotor.core.Core
import com.velrotor.core.NavigationHelper
import com.velrotor.core.PublicationSearchSource
import com.velrotor.hybrid.module.VerticalScrollModule

class PublicationSearchModule(container: ApplicationCoreModuleContainerUXInterface, moduleId: String, context: Context, lifecycle: Lifecycle) :
    VerticalScrollModule(container, moduleId, context, lifecycle) {
    companion object {
        const val MODULE_TYPE = "PublicationSearch"
    }

    /**
     * The module fills its parent's height instead of taking a fixed pixel value.
     */
    override fun defaultHeight(): Int = ViewGroup.LayoutParams.MATCH_PARENT

    override fun attached() {
        super.attached()
        // The subscription is made after the base attach, so stateChange runs on later changes to
        // "state".
        subscribeToProperties(listOf("state"), ::stateChange)
    }

    fun stateChange(properties: List<String>, result: ConfigurationHelper) {
        // A missing, non-map or unparsable state only logs and returns, so the modules shown
        // before stay as they were.
        val state = result.getProperty("state") ?: return Core.log("No state.")
        if (state !is Map<*, *>) {
            return Core.errorLog("State is not a Map")
        }
        val data = PublicationSearchSource.Data.fromMapOrNull(state as Map<String, Any?>) ?: return Core.errorLog("Could not parse the changed state from $state")

        val frontpageModules = createFrontpageModules(data.results)
        // These maps replace the "modules" entry of this module's own configuration; an empty
        // result list gives an empty module list.
        val map = mapOf("modules" to frontpageModules)

        // The callback ignores the returned map and only flags readiness and requests display,
        // both locally and through the container.
        val callback = { _: Map<String, Any?>? ->
            isReady = true
            moduleNeedsDisplay(moduleId)
            container.moduleNeedsDisplay(moduleId)
        }
        Core.configurationCore.updateConfigurationAtIdWithResult(moduleId, map, callback)
    }

    /**
     * Transforms each search hit into a FrontPageItem module with a single image.
     */
    private fun createFrontpageModules(searchResults: List<PublicationSearchSource.Result>) : List<Map<String, Any?>> {
        // Each hit becomes one module, in the order of the search results.
        return searchResults.map {
            val image = mapOf(
                "url" to it.pageTeaserImageUrl,
                // Target id built from the module id, the publication's filename value and the page
                "target" to "${moduleId}_pageTeaser_${it.publication.filenameValue()}_${it.page}",
                // A tap opens the hit's issue at its page.
                "navigationPath" to NavigationHelper.buildViewerSpread(it.publication.urlValue(), it.page.toString())
            )
            mapOf(
                "ModuleType" to "FrontPageItem",
                "label" to it.displayName,
                "image" to image
            )
        }
    }
}
