/*
 * Shows a vertical list of notifications taken from "history.notifications", with the newest
 * timeStamp first. After attaching, it subscribes to "history". On each update it either tells the
 * container to redisplay the module, when the list is empty, or turns each notification into a
 * "NotificationItem" template map and adds those maps to the module list. The "DeleteAll" path
 * deletes every notification.
 */
package com.velrotor.hybrid.module.notifications

import android.content.Context
import androidx.lifecycle.Lifecycle
import com.velrotor.core.ApplicationCoreModuleContainerUXInterface
import com.velrotor.core.ConfigurationHelper
import com.velrotor.core.Core
import com.velrotor.hybrid.module.VerticalScrollModule

class NotificationsListModule(
    container: ApplicationCoreModuleContainerUXInterface,
    moduleId: String,
    context: Context,
    lifecycle: Lifecycle?
): VerticalScrollModule(container, moduleId, context, lifecycle!!) {

    /**
     * Returns true when the stored list has any entry; the sort does not change that answer.
     */
    override fun needsDisplay(): Boolean {
        val notifications = module.getList("history.notifications") as List<Map<String,Any>>
        return notifications.sortedByDescending { it["timeStamp"] as Comparable<Any> }.any()
    }

    override fun attached() {
        super.attached()
        subscribeToProperty("history" ,::updateList)
    }

    /**
     * Called on every "history" change; an entry with no timeStamp fails the Comparable cast and
     * throws.
     */
    private fun updateList(properties: List<String>, result: ConfigurationHelper) {
        val notifications = result.getList("history.notifications") as List<Map<String, Any>>
        val sortedNotifications = notifications.sortedByDescending { it["timeStamp"] as Comparable<Any> }

        if (sortedNotifications.isNullOrEmpty()) {
            container.moduleNeedsDisplay(moduleId)
        } else {
            mapNotificationsToModules(sortedNotifications)
        }
    }

    private fun mapNotificationsToModules(notifications: List<Map<String, Any>>) {
        val justNowString = module.getPropertyString("JustNowString")
        val notificationModules: List<Map<String, Any?>> = notifications.map { notification ->
            Core.applicationCore
                .configurationFromTemplateAsMap("NotificationItem", notification as Map<String, String>)
                .toMutableMap().apply {
                    this["notificationData"] = notification
                    // Each notification must carry notificationId, or !! throws and no item is
                    // added.
                    this["Id"] = notification["notificationId"]!!
                    this["JustNowString"] = justNowString
                }
        }
        Core.log("NotificationsListModule size: ${notificationModules.size}")
        Core.applicationCore.addModulesToModuleList(this.moduleId, notificationModules)
    }

    override fun navigateTo(localPath: String) {
        // Any other path is ignored.
        if (localPath == "DeleteAll") {
            Core.notificationCore.deleteAllNotifications()
        }
    }

    companion object {
        const val MODULE_TYPE = "NotificationsList"
    }
}
