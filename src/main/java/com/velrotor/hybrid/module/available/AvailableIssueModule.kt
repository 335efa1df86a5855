/*
 * Shows available issues as a horizontal row of FrontPageItem cards. After the base attach it
 * subscribes to "available". Each update converts the list to Provisional items and hands one card
 * module per item, with image and label, to the application core.
 */
package com.velrotor.hybrid.module.available

import android.content.Context
import androidx.lifecycle.Lifecycle
import com.velrotor.core.ApplicationCoreModuleContainerUXInterface
import com.velrotor.core.ConfigurationHelper
import com.velrotor.core.Core
import com.velrotor.core.Provisional
import com.velrotor.hybrid.module.HorizontalScrollModule

class AvailableIssueModule(container: ApplicationCoreModuleContainerUXInterface, moduleId: String, context: Context, lifecycle: Lifecycle) :
    HorizontalScrollModule(container, moduleId, context, lifecycle) {

    /**
     * Falls back to "card_title_bottom" when the property is absent.
     */
    override fun cellStyle() = module.getPropertyStringOrNull("cellStyle") ?: "card_title_bottom"

    override fun attached() {
        super.attached()
        subscribeToProperty("available", ::updateAvailable)
    }

    override fun defaultHeight() = 250

    @Suppress("UNCHECKED_CAST")
    fun updateAvailable(properties: List<String>, result: ConfigurationHelper) {
        val provisionals = Provisional.asProvisionals(result.getList("available"))
        // An empty list returns early, so existing cards are not touched.
        if (provisionals.isEmpty()) return
        val modules = provisionals.map {
            mapOf("ModuleType" to "FrontPageItem",
                  "Id" to moduleId + it.customer + it.catalog,
                  "image:data" to it.mediumImage.toConfiguration(),
                  "label" to it.displayName)
        }
        Core.applicationCore.addModulesToModuleList(moduleId, modules)
    }
}
