/*
 * Keeps a history of push notifications in configuration storage, registers and unregisters a
 * device token with a push server over HTTP, and routes a notification's URL to a web viewer or a
 * deep link. Every history change reads the whole stored list, edits it in memory and writes the
 * full mapped list back through both setPersistentState and updateConfigurationAtId.
 * NotificationData builds objects from stored maps, parses each message into title, body and icon,
 * and turns back into a map for storage or into a toast.
 */
package com.velrotor.core

import com.velrotor.core.util.UrlUtil

class NotificationCore {
    private val nodeName = "NotificationsHistory"
    private val nodeId = "PushNotifications"
    private val listName = "notifications:data"

    private fun createEmptyNotificationNode(finishedUpdating: () -> Map<String, Any?>) {
        val nodeValues = mapOf(("Id" to nodeId), (listName to "__LIST__"))
        Core.configurationCore.updateConfigurationAtId(
            nodeId = nodeName,
            changes = nodeValues
        ) {
            finishedUpdating()
        }
    }

    /**
     * Returns a fresh mutable copy of the stored list, so callers can edit it without touching
     * storage until it is written back.
     */
    fun getNotifications(): MutableList<NotificationData> {
        return retrieveNotificationsData().toMutableList()
    }

    /**
     * Appends to the end of the stored list and writes the whole list back. No duplicate check is
     * done, so adding the same notification twice stores it twice.
     */
    fun addNotificationToHistory(notification: NotificationData) {
        val retrievedList = getNotifications()
        retrievedList.add(notification)
        val mappedList = retrievedList.map { it.toMap() }
        Core.configurationCore.setPersistentState(
            id = nodeId,
            property = listName,
            value = mappedList
        )
        // The same mapped list goes to both calls, so the persistent state and the configuration
        // hold the same contents.
        Core.configurationCore.updateConfigurationAtId(
            id = nodeId,
            changes = mapOf((listName to mappedList))
        )
    }

    /**
     * Works like addNotificationToHistory but appends every given item in order. An empty list
     * still rewrites the stored list unchanged.
     */
    fun addNotificationsToHistory(notifications: MutableList<NotificationData>) {
        val retrievedList = getNotifications()
        retrievedList.addAll(notifications)
        val mappedList = retrievedList.map { it.toMap() }
        Core.configurationCore.setPersistentState(
            id = nodeId,
            property = listName,
            value = mappedList
        )
        Core.configurationCore.updateConfigurationAtId(
            id = nodeId,
            changes = mapOf((listName to mappedList))
        )
    }

    /**
     * Matches on notificationId, which comes from timeStamp. If two entries share a timeStamp,
     * only the first one is removed.
     */
    fun deleteNotificationFromHistory(notificationId: String) {
        val retrievedList = getNotifications()
        val item = retrievedList.firstOrNull { it.notificationId == notificationId }
        // When no item matches, it logs and returns before any write, so storage stays as it was.
        if (item == null || retrievedList.remove(item).not()) {
            Core.log("Notification with id: $notificationId, did not exist in notificationsList")
            return
        }

        val mappedList = retrievedList.map { it.toMap() }

        Core.configurationCore.setPersistentState(
            id = nodeId,
            property = listName,
            value = mappedList
        )
        Core.configurationCore.updateConfigurationAtId(
            id = nodeId,
            changes = mapOf((listName to mappedList))
        )
    }

    /**
     * Writes an empty list rather than removing the entry, so a later read finds a List and
     * returns no items.
     */
    fun deleteAllNotifications() {
        val notifications = emptyList<String>()
        Core.configurationCore.setPersistentState(
            id = nodeId,
            property = listName,
            value = notifications
        )
        Core.configurationCore.updateConfigurationAtId(
            id = nodeId,
            changes = mapOf((listName to notifications))
        )
    }

    /**
     * Reads from the same nodeId and listName path that the write methods use. If the stored value
     * is missing or is not a List, it logs an error and returns an empty list.
     */
    private fun retrieveNotificationsData(): MutableList<NotificationData> {
        val data = mutableListOf<NotificationData>()
        val notifications = Core.configurationCore.valueAtPath("$nodeId.$listName")
        if (notifications is List<*>) {
            notifications.forEach { item ->
                data.add(NotificationData(notificationData = item as Map<String, String?>))
            }
        } else {
            Core.errorLog("Notifications is not correctly formatted as map, returning empty")
        }
        return data
    }


    /**
     * An empty token is rejected before any request is made. The URL is the base address, then the
     * build's query parameters, an '&', and then token, titles and empty states and categories.
     */
    fun requestAppRegistration(token: String, savedToken: String? = null) {
        if (token.isEmpty()) {
            Core.errorLog("NotificationCore: requestAppRegistration() called with empty token")
            return
        }

        Core.log("sendRegistrationTokenToServer, token: $token")

        // If the configured titles value is missing or is not a String, an empty string is sent.
        val kioskTitile = Core.configurationCore.valueAtPath("kiosk_environment.currentRegion.titles") as? String ?: ""
        var queryString = "https://push.service.example/notifications/register2.php?"

        queryString += Core.applicationBuild.allVlParametersUrlQuery
        queryString += '&'

        val parameters: MutableMap<String, String> = mutableMapOf()
        parameters["token"] = token
        parameters["titles"] = kioskTitile
        parameters["states"] = ""
        parameters["categories"] = ""

        val parametersString = UrlUtil.mapAsQueryString(parameters)
        queryString += parametersString

        Core.log("Register URL: $queryString")

        Core.httpCore.loadContentURL(
            url = queryString,
        ) { status, request ->
            when (status) {
                HttpCore.Request.Status.PENDING -> {
                    Core.log("Registering push: $queryString")
                }
                // The token is stored as the "AppToken" global preference only after a DONE
                // status. Other statuses besides PENDING are ignored.
                HttpCore.Request.Status.DONE -> {
                    Core.applicationCore.writeGlobalPreference(
                        "AppToken",
                        token
                    )
                }
                else -> {}
            }
        }
    }

    /**
     * Only a null token skips the request. An empty string is still sent as the token parameter.
     */
    fun requestAppUnregistration(savedToken: String?) {
        if (savedToken == null) {
            Core.log("No device token is saved, no need to unregister")
            return
        }

        Core.log("sendUnregistrationTokenToServer, token: $savedToken")

        var queryString =
            "https://push.service.example/notifications/unregister2.php?"

        queryString += Core.applicationBuild.allVlParametersUrlQuery
        queryString += '&'

        val parameters: MutableMap<String, String> = mutableMapOf()
        parameters["token"] = savedToken

        val parametersString = UrlUtil.mapAsQueryString(parameters)
        queryString += parametersString

        Core.log("UnRegister URL: $queryString")

        Core.httpCore.loadContentURL(
            url = queryString,
        ) { status, request ->
            when (status) {
                HttpCore.Request.Status.PENDING -> {
                    Core.log("Unregistering push: $queryString")
                }
                HttpCore.Request.Status.DONE -> {
                    Core.log("Push successfully unregistered")
                }
                else -> {}
            }
        }
    }


    private fun getSavedAppToken(): String? {
        return Core.applicationCore.readGlobalPreference("AppToken") as? String
    }

    /**
     * A null URL is logged as an error. Text that starts with "http" (which also covers "https")
     * opens in the web viewer with external=false, and any other text, such as "app/section", is
     * treated as a deep link.
     */
    fun navigateToNotificationUrl(url: String?) {
        when (isWebURL(url)) {
            true -> handleNotificationWebUrlNavigation(url!!, false)
            false -> handleNotificationDeeplinkNavigation(url!!)
            null -> Core.errorLog("Notification URL value is null, and cannot be navigated to")
        }
    }

    private fun isWebURL(url: String?): Boolean? =
        if (url == null) null
        else when (url.startsWith("https") || url.startsWith("http")) {
            true -> true
            false -> false
        }

    private fun handleNotificationWebUrlNavigation(url: String, external: Boolean) =
        Core.applicationCore.navigateTo("Viewer:www(url='$url', external=$external)")


    private fun handleNotificationDeeplinkNavigation(deeplink: String) {
        // Depends on the current universe stack depth. With 3 or more it clears and then
        // navigates, with exactly 2 it pops and then navigates, and with 0 or 1 it navigates
        // directly.
        when (Core.applicationCore.universeStackCount()) {
            in (3..Int.MAX_VALUE) -> Core.applicationCore.navigateTo("Application:clearAndNavigateTo(path='$deeplink')")
            2 -> Core.applicationCore.navigateTo("Application:popAndNavigateTo(path='$deeplink')")
            else -> Core.applicationCore.navigateTo(deeplink)
        }
    }

    data class NotificationData(
        var timeStamp: String,
        var message: String?,
        var imageUrl: String?,
        var url: String?
    ) {
        /**
         * Derived only from timeStamp. For example, timeStamp "17" gives "notification_17".
         */
        val notificationId = "notification_$timeStamp"
        private val messageStrings: Map<String, String>

        init {
            // The message is split on "//" into "key=value" parts; a part without "=" is used as the title.
            val stringList = message?.split("//") ?: emptyList()

            // For example, "Hi//body=There//iconId=bell" gives title "Hi", body "There" and iconId
            // "bell". For "a=b=c", only "a" to "b" is kept. If a key repeats, the last one wins. A
            // null message gives an empty map.
            val localMap: Map<String, String?> = stringList.associate { string ->
                val keyString = string.split("=")
                if (keyString.size >= 2) {
                    keyString[0] to keyString[1]
                } else if (keyString.size == 1) {
                    "title" to string
                } else {
                    string to null
                }
            }
            messageStrings = buildMap {
                localMap.forEach { (key, value) ->
                    if (value != null) put(key, value)
                }
            }
        }

        /**
         * Builds an object from a stored map. "timeStamp" must be present as a String. A stored
         * "notificationId" is ignored and recomputed.
         */
        constructor(notificationData: Map<String, String?>) :
                this(
                    timeStamp = notificationData["timeStamp"] as String,
                    message = notificationData["message"],
                    imageUrl = notificationData["imageUrl"],
                    url = notificationData["url"]
                )

        /**
         * Falls back to "missing title" only when the message has no title, such as when the
         * message is null.
         */
        val title: String
            get() = messageStrings["title"] ?: "missing title"
        val body: String?
            get() = messageStrings["body"]
        val iconId: String?
            get() = messageStrings["iconId"]


        /**
         * Leaves out null fields, so a stored map has only the keys that have values. The
         * secondary constructor reads these keys back.
         */
        fun toMap(): Map<String, String> {
            val localMap = mapOf(
                "message" to message,
                "imageUrl" to imageUrl,
                "url" to url,
                "timeStamp" to timeStamp,
                "notificationId" to notificationId,
            )
            return buildMap {
                localMap.entries.forEach { (key, value) ->
                    if (value != null) put(key, value)
                }
            }
        }

        /**
         * With a URL, it builds a destination toast whose single default state carries the title,
         * the icon and, when body is not null, a description. Without a URL, it builds a global
         * toast. Both branches use the same duration.
         */
        fun toToast(): ToastInfo {
            return if (url != null) {
                val stateParameters = mapOf(
                    "description" to body
                ).filter { it.value != null } as Map<String, String>
                val states = mutableListOf(
                    Navigation.State(
                        stateType = Navigation.StateType.DEFAULT,
                        text = title,
                        icon = iconId,
                        color = null,
                        matches = null,
                        extras = stateParameters
                    )
                )
                ToastInfo(
                    destination = Navigation.Destination(
                        url!!,
                        null,
                        states
                    ),
                    duration = 10000
                )
            } else {
                ToastInfo(
                    title = title,
                    description = body,
                    toastType = ToastType.GLOBAL,
                    iconId = iconId,
                    duration = 10000
                )
            }
        }
    }
}
