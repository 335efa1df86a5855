/*
 * Queues toasts by priority and suppresses repeats of recently shown global ones. addToastToQueue
 * works on the configuration core's loop and asks the application to present a toast when the new
 * one becomes the head. popNextToast hands out the head on idle, and containerChanged drops toasts
 * bound to other containers.
 */
package com.velrotor.core

class ToastCore {
    companion object {
        const val LENGTH_SHORT = -1
        const val LENGTH_LONG = 0
        const val LENGTH_INDEFINITE = -2

        const val PRIORITY_LOW = 0
        const val PRIORITY_MEDIUM = 5
        const val PRIORITY_HIGH = 10
    }

    private val toastQueue = mutableListOf<ToastInfo>()
    private val recentToastQueue = mutableListOf<ToastInfo>()

    fun addToastToQueue(info: ToastInfo) {
        Core.configurationCore.runOnLoop {
            // Remove old "recentToast" entries, preventing duplicated toast messages
            val queueLimit = 5
            val epochNow = DateHelper.epoch()
            // At epoch 100, an entry stamped 94 is dropped (6 > 5) while one stamped 95 stays.
            recentToastQueue.removeAll { epochNow - it.timestamp > queueLimit }

            recentToastQueue.firstOrNull { it.destination == info.destination }?.let {
                Core.log("ToastCore: already queded: ${info.destination}")
                return@runOnLoop
            }

            val topItem = toastQueue.firstOrNull()
            if (topItem == null) {
                toastQueue.add(info)
                Core.applicationCore.navigateTo("Application:presentToast()")
            } else if (info.priority >= topItem.priority) {
                toastQueue.add(0, info)
                Core.applicationCore.navigateTo("Application:presentToast()")
            } else {
                toastQueue.add(1, info)
            }
        }
    }

    internal fun containerChanged() {
        if (toastQueue.isEmpty()) return

        val newContainerId = Core.applicationCore.activeContainerId()
        toastQueue.removeAll {
            it.toastType != ToastType.GLOBAL && // keep global toasts out of deletion logic
            it.containerId != null && // No containerId == keep always
            it.containerId != newContainerId
        }
    }

    fun popNextToast(ready: (ToastInfo?) -> Unit) {
        Core.configurationCore.runOnIdle {
            val info = toastQueue.removeFirstOrNull()
            if (info != null && info.toastType == ToastType.GLOBAL) {
                // Only global toasts are remembered, so other toasts with a recent destination can
                // still be queued again.
                recentToastQueue.add(info)
            }
            ready(info)
        }
    }


}
