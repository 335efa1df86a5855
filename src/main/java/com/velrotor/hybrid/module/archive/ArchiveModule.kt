package com.velrotor.hybrid.module.archive

import android.content.Context
import androidx.lifecycle.Lifecycle
import com.velrotor.core.ApplicationCoreModuleContainerUXInterface
import com.velrotor.core.AvailableCore
import com.velrotor.core.ConfigurationHelper
import com.velrotor.core.Core
import com.velrotor.core.DateHelper
import com.velrotor.core.Provisional
import com.velrotor.core.ToastInfo
import com.velrotor.core.ToastInfoType
import com.velrotor.core.ToastType
import com.velrotor.hybrid.module.VerticalScrollModule
import kotlin.math.abs

/**
 * ArchiveModule allows the user to select newspaper/magazine edition by date
 * The Module reads its inputs from the node given by "archiveNodeId" in the configuration.
 * It supports the following inputs:
 * titles (if changed the Archive is reset and refreshed)
 * selectedDate (the date for the ArchiveItemModule to be highlighted)
 * rangeInDays (the number of days before and after the date that should be downloaded)
 */
class ArchiveModule(container: ApplicationCoreModuleContainerUXInterface, moduleId: String, context: Context, lifecycle: Lifecycle): VerticalScrollModule(container, moduleId, context, lifecycle) {

    var archiveNodeId: String? = null
    var selectedDate: String = DateHelper.serverToday()
    var initialRun: Boolean = true
    var rangeInDays: Int = 20

    override fun attached() {
        setDefaultDesiredCellWidth(200)

        // The node is subscribed only when the id is present; let returns the id so it is also
        // stored.
        archiveNodeId = module.getPropertyStringOrNull("archiveNodeId")?.let {
            subscribeToNode(it, listOf("titles", "selectedDate", "rangeInDays"), ::inputChanged)
            it
        }
        // Without a node id the module stops here and never reaches super.attached().
        if (archiveNodeId == null) {
            Core.errorLog("ArchiveModule is missing archiveNodeId in configuration")
            return
        }

        super.attached()
    }

    /**
     * Called when the subscribed archive node changes.
     */
    fun inputChanged(nodeId: String, properties: List<String>, result: ConfigurationHelper) {

        // New titles count as a fresh start, so the first result gives no toast and selects
        // nothing.
        if (properties.contains("titles")) {
            // Reset
            initialRun = true
        }
        // A change to rangeInDays alone sends no request; it is read only when the date or titles
        // change.
        if (properties.contains("selectedDate") || properties.contains("titles")) {
            val titles = result.getPropertyString("titles", "")
            selectedDate = result.getPropertyString("selectedDate", DateHelper.serverToday())
            rangeInDays = result.getPropertyInt("rangeInDays", 20)

            val helper = DateHelper(selectedDate)
            // With the default of 20, the window runs from 20 days before the selected date to 20
            // days after.
            val startDate = helper.serverDateMinusDays(rangeInDays)
            val endDate = helper.serverDatePlusDays(rangeInDays)

            // Blank titles send no request, and the existing items stay in the list.
            if (titles.isNotBlank()) {
                Core.availableCore.requestRange(titles, startDate, endDate) { result, provisionals ->
                    // If no item is present for the date
                    if (provisionals.find { it.date == selectedDate } == null) {
                        if (!initialRun) {
                            val message = Core.translate("No publications available")
                            Core.toastCore.addToastToQueue(ToastInfo(message, null, "error", ToastType.LOCAL, ToastInfoType.ALERT, 0, 0, null))
                        }
                    }
                    when (result) {
                        AvailableCore.Result.COMPLETE -> {
                            Core.log("ArchiveModule $moduleId completed request with: ${provisionals.size} provisionals")
                            updateWithProvisionals(provisionals)
                            // Cleared only after a COMPLETE result, so the first complete load
                            // never marks a selection.
                            initialRun = false
                            AvailableCore.ResultResponse.CONTINUE
                        }
                        else -> AvailableCore.ResultResponse.CANCEL
                    }
                }
            }
        }
    }

    /**
     * Adds an ArchiveItem module for each provisional to this module's list
     */
    private fun updateWithProvisionals(provisionals: List<Provisional>) {
        // An empty result leaves the current module list unchanged.
        if (provisionals.isNotEmpty()) {
            val closestDate = getClosestDate(provisionals)
            val modules = provisionals.map { provisional ->
                val id = "ai" + provisional.customer + provisional.catalog
                mutableMapOf("ModuleType" to "ArchiveItem", "Id" to id,
                    "isSelected" to isSelected(closestDate, provisional.date),
                    "customer" to provisional.customer,
                    "catalog" to provisional.catalog,
                    "showOnlyDate" to module.getPropertyBoolean("showOnlyDate", false),
                    "dateFormat" to module.getPropertyString("dateFormat", "dd.MM.yyyy"),
                    "publicationDate" to provisional.date,
                    "image:data" to provisional.mediumImage.toConfiguration()
                )
            }
            Core.applicationCore.addModulesToModuleList(moduleId, modules)
        }
    }

    private fun isSelected(closestDate: String, provisionalDate: String): String {
        // Nothing is marked as selected on the first update
        if (initialRun) return "false"
        // Returned as "true" or "false", matching the string check in
        // ArchiveItemModule.updateSelected.
        val isSelected = closestDate == provisionalDate
        return isSelected.toString()
    }

    /**
     * Get the date of the provisional closest to the selected date (compared in seconds), or "none".
     */
    private fun getClosestDate(provisionals: List<Provisional>): String {
        val startDate = DateHelper(selectedDate).asEpochSeconds()
        // Returns "none" for an empty list; the caller only passes non-empty lists.
        var bestMatch: String = "none"
        var minDist: Long = Long.MAX_VALUE
        for (provisional in provisionals) {
            val len = abs(startDate - DateHelper(provisional.date).asEpochSeconds())
            // Strict comparison, so on a tie the earlier provisional wins.
            if (len < minDist) {
                bestMatch = provisional.date
                minDist = len
            }
        }
        return bestMatch
    }

    /**
     * Remove the modules and reset the inputs in the configuration when detached
     */
    override fun detachModuleConfiguration() {
        super.detachModuleConfiguration()
        // Clears the generated items and the range; the titles stay, so a later attach lists them again.
        Core.configurationCore.updateConfigurationAtId(moduleId, mapOf("modules" to null, "range" to null))
    }
}
