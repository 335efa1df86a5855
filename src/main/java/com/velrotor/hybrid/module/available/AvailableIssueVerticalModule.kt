/*
 * Shows available issues as a vertical grid of FrontPageItem modules without labels. It sets
 * default patterns before the base configuration step, then subscribes to "available" after the
 * base attach. Each non-empty update maps every Provisional item to an image-only module and
 * passes the list to the application core.
 */
package com.velrotor.hybrid.module.available

import android.content.Context
import androidx.lifecycle.Lifecycle
import com.velrotor.core.ApplicationCoreModuleContainerUXInterface
import com.velrotor.core.ConfigurationHelper
import com.velrotor.core.Core
import com.velrotor.core.Provisional
import com.velrotor.hybrid.module.VerticalScrollModule

class AvailableIssueVerticalModule(container: ApplicationCoreModuleContainerUXInterface, moduleId: String, context: Context, lifecycle: Lifecycle) :
    VerticalScrollModule(container, moduleId, context, lifecycle) {

    override fun defaultHeight(): Int =  -1


    override fun attachModuleConfiguration() {
        // Set before the base configuration step so the defaults are in place when it runs.
        setDefaultPatterns("2", "3")
        super.attachModuleConfiguration()
    }

    override fun attached() {
        super.attached()
        subscribeToProperties(listOf("available"), ::updateAvailable)
    }


    @Suppress("UNCHECKED_CAST")
    fun updateAvailable(properties: List<String>, result: ConfigurationHelper) {
        val provisionals = Provisional.asProvisionals(result.getList("available"))
        // An empty list leaves the current modules as they are.
        if (provisionals.isEmpty()) return
        val modules = provisionals.map {
            mapOf("ModuleType" to "FrontPageItem",
                    "Id" to moduleId + it.customer + it.catalog,
                    "image:data" to it.mediumImage.toConfiguration())
        }
        Core.applicationCore.addModulesToModuleList(moduleId, modules)
    }
}
