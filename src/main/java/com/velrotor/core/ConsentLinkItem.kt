/*
 * Builds a consent link from an untyped map, returning null when the input is not a map or either
 * field comes back empty.
 */
package com.velrotor.core

data class ConsentLinkItem(
    val consentLinkName: String,
    val consentLinkUrl: String
) {
    companion object {
        fun consentLinkOrNull(map: Any?): ConsentLinkItem? {
            if (map !is Map<*, *>) return null
            val helper = ConfigurationHelper(map as Map<String, Any>)
            val consentLinkName = helper.getPropertyString("consent_link_name", "")
            val consentLinkUrl = helper.getPropertyString("consent_link_url", "")
            // A link with only a name or only a URL is rejected as null.
            if (consentLinkName.isNotEmpty() && consentLinkUrl.isNotEmpty()) {
                return ConsentLinkItem(consentLinkName = consentLinkName, consentLinkUrl = consentLinkUrl)
            } else {
                return null
            }
        }
    }
}
