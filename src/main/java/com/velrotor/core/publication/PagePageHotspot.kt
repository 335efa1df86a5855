/*
 * Hotspot that jumps to another page, exposing its number as content.
 */
package com.velrotor.core.publication

class PagePageHotspot(
    properties: Properties,
    val destinationPage: Int
) : PageHotspot(properties) {
    override val type get() = Type.PAGE
    override val content get() = destinationPage.toString()
}
