/*
 * Hotspot typed as an ad whose content string is the ad id.
 */
package com.velrotor.core.publication

class AdPageHotspot(
    properties: Properties,
    val adId: String,
) : PageHotspot(properties) {
    override val type: Type = Type.AD
    override val content: String = adId
}
