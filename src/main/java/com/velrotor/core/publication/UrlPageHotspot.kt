/*
 * A hotspot whose type is fixed to URL and whose content is its url.
 */
package com.velrotor.core.publication

class UrlPageHotspot(
    properties: PageHotspot.Properties,
    val url: String,
) : PageHotspot(properties) {
    override val type: PageHotspot.Type get() = PageHotspot.Type.URL
    override val content: String get() = url
}
