/*
 * Hotspot linking a page region to an article through refId, which it also exposes as its content.
 */
package com.velrotor.core.publication

class ArticlePageHotspot(
    properties: Properties,
    val refId: String,
) : PageHotspot(properties) {
    override val type: Type = Type.ARTICLE
    override val content: String = refId
}
