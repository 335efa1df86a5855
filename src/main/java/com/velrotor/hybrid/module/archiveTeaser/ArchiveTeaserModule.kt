package com.velrotor.hybrid.module.archiveTeaser

import android.content.Context
import androidx.lifecycle.Lifecycle
import com.velrotor.core.ApplicationCoreModuleContainerUXInterface
import com.velrotor.core.ConfigurationHelper
import com.velrotor.core.Core
import com.velrotor.core.publication.ArchiveTeaserData
import com.velrotor.hybrid.module.HorizontalScrollModule

/**
 * Horizontal strip that fills itself with one front-page item per archive teaser, built from the
 * "archive_teasers" configuration list.
 */
class ArchiveTeaserModule(
    container: ApplicationCoreModuleContainerUXInterface,
    moduleId: String,
    context: Context,
    lifecycle: Lifecycle
) : HorizontalScrollModule(container, moduleId, context, lifecycle) {
    companion object {
        const val MODULE_TYPE = "ArchiveTeaser"
    }

    override fun cellStyle(): String {
        return module.getPropertyStringOrNull("cellStyle") ?: "cardless"
    }

    override fun attached() {
        super.attached()
        subscribeToProperty("archive_teasers", ::updateTeasers)
    }

    fun updateTeasers(properties: List<String>, result: ConfigurationHelper) {
        val teasers = ArchiveTeaserData.listOf(result.getList("archive_teasers"))

        if (teasers.isNotEmpty()) {
            // Ids join moduleId, customer and catalog, so each teaser gets a distinct id within
            // this module. The label is the year.
            val modules = teasers.map { item ->
                mapOf(
                    "ModuleType" to "FrontPageItem",
                    "Id" to "$moduleId${item.provisional.customer}${item.provisional.catalog}",
                    "image:data" to item.provisional.mediumImage.toConfiguration(),
                    "label" to item.provisional.date.substringBefore('-')
                )
            }

            // An empty teaser list adds nothing and leaves the current module list as it is.
            Core.applicationCore.addModulesToModuleList(moduleId, modules)
        }
    }

    override fun defaultHeight(): Int {
        return 250
    }
}
