/*
 * Builds the bookmark screen's pages when the container is attached, one page for each bookmark
 * context returned by bookmarkCore. Each page holds a single "Bookmark" module and an empty-state
 * layout. The module gets the context as its category, the translated context as its title, and
 * the delete-all dialog texts read from the container's own configuration. The page list then
 * replaces the configuration at containerId. Each read casts container to ConfigurationAccessor,
 * so a live configuration that does not implement it throws ClassCastException.
 */
package com.velrotor.hybrid.container

import com.velrotor.core.ApplicationCoreContainerUXInterface
import com.velrotor.core.ConfigurationAccessor
import com.velrotor.core.Core
import com.velrotor.core.ModuleConfigurationBuilder

class BookmarkContainer : ContainerFragment(), ApplicationCoreContainerUXInterface {
    override fun attached() {
        //We create one page per category of bookmarks
        val bookmarks = Core.bookmarkCore.getAllContexts()
        val pages = mutableListOf<Map<String, Any>>()
        // Read once before the loop because every page uses the same empty-state text.
        val emptyContainerText = (container as ConfigurationAccessor).getPropertyString("emptyModuleText")
        // With no bookmark contexts, pages stays empty and the update still runs, leaving the
        // container with zero pages.
        for (bookmark in bookmarks) {
            val title:String = Core.translate(bookmark)
            val module = ModuleConfigurationBuilder("Bookmark").apply {
                addProperty("Title",title)
                addProperty("bookmarks","{mirror:BookmarkPreferences.bookmarks}")
                addProperty("category",bookmark)
                addProperty("deleteAllDialogHeader", (container as ConfigurationAccessor).getPropertyString("deleteAllDialogHeader"))
                addProperty("deleteAllDialogSubHeader", (container as ConfigurationAccessor).getPropertyString("deleteAllDialogSubHeader"))
                addProperty("deleteAllIconId", (container as ConfigurationAccessor).getPropertyString("deleteAllIconId"))
                addProperty("deleteAllConfirmText", (container as ConfigurationAccessor).getPropertyString("deleteAllConfirmText"))
                addProperty("deleteAllCancelText", (container as ConfigurationAccessor).getPropertyString("deleteAllCancelText"))
                addProperty("deleteAllFailedText", (container as ConfigurationAccessor).getPropertyString("deleteAllFailedText"))
            }
            val config = mapOf(
                "Title" to title,
                "Modules" to listOf(module.toConfiguration()),
                "EmptyModule" to mapOf(
                    "ModuleType" to "EmptyLayout",
                    "icon" to "empty_bookmarks_placeholder",
                    "text" to emptyContainerText
                )
            )
            pages.add(config)
        }

        val pageConfig = mapOf(
            "Pages" to pages,
            "moduleSpacing" to 0
        )
        // super.attached() waits for this completion callback, so the listener saved by
        // attachContainerConfiguration fires only after the new pages are in the configuration.
        Core.configurationCore.updateConfigurationAtId(containerId, pageConfig) {
            super.attached()
        }
    }

}
