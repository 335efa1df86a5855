/*
 * Holds one consent group and builds it from a configuration map. Parsing returns null when the
 * input is not a map, or when any of the four identifier and text fields is missing or empty.
 */
package com.velrotor.core

data class ConsentGroupItem(
    val groupIdentifier: String,
    val groupName: String,
    val groupHelptitle: String,
    val groupDescription: String,
    val groupIconId: String,
    val groupPriority: Long = 0,

    var checked: Boolean = false,
    val enabled: Boolean = true,
) {
    companion object {

        /// Get consent group from map, or null if it could not be parsed.
        fun consentGroupOrNull(map: Any) : ConsentGroupItem? {

            if (map !is Map<*,*>) {
                return null
            }

            @Suppress("UNCHECKED_CAST")
            val config = ConfigurationHelper(map as Map<String, Any>)
            val groupId = config.getPropertyString("group_identifier", "")
            val name = config.getPropertyString("group_name", "")
            val helpTitle = config.getPropertyString("group_help_title", "")
            val description = config.getPropertyString("group_description", "")
            // An absent priority defaults to 0L. A present numeric value is later converted to Long.
            val priority = config.getProperty("group_priority") ?: 0L
            val iconId = config.getPropertyString("group_icon_id")
            // A Boolean is used as is, an Int or Long counts as true only when it equals 1, and a
            // String counts as true only when it is "true" in any case. For example, 2 gives false
            // and "TRUE" gives true; any other type falls back to the default.
            val checked = config.getPropertyBoolean("checked", false)
            val enabled = config.getPropertyBoolean("enabled", true)

            return if (groupId == "" || name == "" || helpTitle == "" || description == "") {
                null
            } else {
                // A numeric priority such as Int 5 becomes 5L. A non-numeric value such as a
                // String fails the Number cast and throws.
                ConsentGroupItem(groupId, name, helpTitle, description, iconId, (priority as Number).toLong(), checked, enabled)
            }
        }
    }
}
