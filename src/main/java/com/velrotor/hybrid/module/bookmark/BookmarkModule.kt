/*
 * Shows the bookmarks of one category as a vertically scrolling list and offers a "delete all"
 * action behind a confirmation dialog. When attached, it reads its category, subscribes updateList
 * to the "bookmarks" property, and registers the dialog's configuration under its own id, calling
 * super.attached() only once that update completes. updateList re-fetches the category's
 * bookmarks, caches them in filteredBookmarks and builds one BookmarkItem child module per entry.
 * needsDisplay and navigateTo both read that cache, and the dialog's positive action leads back to
 * navigateTo's "DeleteAllConfirmed" branch, which clears the category.
 */
package com.velrotor.hybrid.module.bookmark

import android.content.Context
import androidx.lifecycle.Lifecycle
import com.velrotor.core.ApplicationCoreModuleContainerUXInterface
import com.velrotor.core.ConfigurationHelper
import com.velrotor.core.Core
import com.velrotor.core.Navigation
import com.velrotor.core.ToastInfo
import com.velrotor.hybrid.ScreenUtility
import com.velrotor.hybrid.module.VerticalScrollModule

class BookmarkModule(container: ApplicationCoreModuleContainerUXInterface, moduleId: String, context: Context, lifecycle: Lifecycle) : VerticalScrollModule(container, moduleId, context, lifecycle) {

    /**
     * Derived from moduleId, so a module "bm" gets "bm_deleteAllConfirmationModule"; navigateTo
     * presents the dialog by this same id.
     */
    private val deleteAllConfirmationModuleId = "${moduleId}_deleteAllConfirmationModule"
    /**
     * Stays empty until attached() reads the "category" property; updateList and clearBookmarks
     * both use it as the filter.
     */
    private var category: String = ""
    /**
     * Filled only by updateList; while empty, needsDisplay returns false and both delete paths
     * show a failure toast instead of acting.
     */
    private var filteredBookmarks: Map<String, String> = emptyMap()
    private var lastSeenBookmarks: Map<String, String> = emptyMap()

    override fun attachModuleConfiguration() {
        // Defaults are set before super.attachModuleConfiguration() runs: "2" and "3" on tablets,
        // "1" and "1" otherwise.
        if (ScreenUtility.isTablet()) {
            setDefaultPatterns("2", "3")
        } else {
            setDefaultPatterns("1", "1")
        }
        super.attachModuleConfiguration()
    }

    override fun needsDisplay(): Boolean {
        return filteredBookmarks.any()
    }

    override fun attached() {
        category = module.getPropertyString("category", "")

        subscribeToProperty("bookmarks", this::updateList)
        // super.attached() runs in the completion callback, so the base attach happens only after
        // the confirmation module's configuration exists.
        Core.configurationCore.updateConfigurationAtId(moduleId, createDeleteConfirmModule()) {
            super.attached()
        }
    }

    private fun createDeleteConfirmModule(): Map<String, Any?> {
        // The destination names this module's DeleteAllConfirmed action, which navigateTo handles.
        val positiveNavigation = Navigation(
            listOf(
                Navigation.Destination(
                    ".$moduleId.DeleteAllConfirmed",
                    null,
                    mutableListOf(
                        Navigation.State(
                            Navigation.StateType.DEFAULT,
                            module.getPropertyString("deleteAllConfirmText")
                        )
                    )
                )
            )
        )
        // Cancelling only closes the presented dialog and leaves the bookmarks untouched.
        val negativeNavigation = Navigation(
            listOf(
                Navigation.Destination(
                    "Application:closePresented()",
                    null,
                    mutableListOf(
                        Navigation.State(
                            Navigation.StateType.DEFAULT,
                            module.getPropertyString("deleteAllCancelText")
                        )
                    )
                )
            )
        )

        return mapOf(
            "ConfirmationModule" to mapOf(
                "Id" to deleteAllConfirmationModuleId,
                "ModuleType" to "Confirmation",
                "header" to module.getPropertyString("deleteAllDialogHeader"),
                "subHeader" to module.getPropertyString("deleteAllDialogSubHeader"),
                "iconId" to module.getPropertyString("deleteAllIconId"),
                "positiveAction" to positiveNavigation.toConfiguration(),
                "negativeAction" to negativeNavigation.toConfiguration()
            )
        )
    }

    /**
     * The arguments are not read; the list is always fetched again from bookmarkCore using the
     * stored category.
     */
    internal fun updateList(properties: List<String>, result: ConfigurationHelper) {
        val bookmarks = Core.bookmarkCore.getAllBookmarksOfContext(category)
        filteredBookmarks = bookmarks
        // Each bookmark key becomes contentKey and its value contentType; the child id is moduleId
        // plus key, so "bm" and "abc" give "bmabc".
        val updateModules = bookmarks.map {
            mapOf(
                "ModuleType" to "BookmarkItem",
                "Id" to moduleId+ it.key,
                "contentKey" to it.key,
                "contentType" to it.value
            )
        }

        Core.applicationCore.addModulesToModuleList(moduleId, updateModules)
    }

    override fun navigateTo(localPath: String) {
        if (localPath == "DeleteAll") {
            // An empty cached list shows the failure toast instead of opening the dialog.
            if (filteredBookmarks.isNotEmpty()) {
                Core.applicationCore.navigateTo("Application:presentDialog(moduleId='$deleteAllConfirmationModuleId')")
            } else {
                Core.toastCore.addToastToQueue(
                    ToastInfo(
                        title = module.getPropertyString("deleteAllFailedText"),
                        iconId = "recycle_bin"
                    )
                )
            }
        } else if (localPath == "DeleteAllConfirmed") {
            // Checked again because the list may have changed while the dialog was open.
            if (filteredBookmarks.isNotEmpty()) {
                // Called with the category that filters the list.
                Core.bookmarkCore.clearBookmarks(category)
            } else {
                Core.toastCore.addToastToQueue(
                    ToastInfo(
                        title = module.getPropertyString("deleteAllFailedText"),
                        iconId = "recycle_bin"
                    )
                )
            }
        }
    }
}
