/*
 * Describes content that a bookmark can resolve to for display.
 */
package com.velrotor.core

interface BookmarkableContent {
    val title: String
    val bookmarkDetails: List<String>
    val premium: Boolean
    val mainImageUrl: String?
}
