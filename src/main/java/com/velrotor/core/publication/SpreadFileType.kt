/*
 * Builds per-page file names by substituting the page number into each template, e.g.
 * LARGE.filename(3) gives "l3.jpg".
 */
package com.velrotor.core.publication

enum class SpreadFileType(val filenameTemplate: String) {
    TEASER("t[PAGE].jpg"),
    LARGE("l[PAGE].jpg"),
    VECTOR("[PAGE].vec"),
    JPEG1024("[PAGE]_1024.jpg"),
    JPEG1536("[PAGE]_1536.jpg"),
    WEBP1024("[PAGE]_1024.webp"),
    WEBP2048("[PAGE]_2048.webp");

    fun filename(page: Int): String = filenameTemplate.replace("[PAGE]", page.toString())
}
