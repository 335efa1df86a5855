package com.velrotor.core.db

/**
 * Holds a view template record; updated is not carried into Entry.
 */
data class Article_view_template (
    val query: String,
    val hash: String,
    val package_url: String,
    val updated: Long
)
