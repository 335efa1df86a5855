package com.velrotor.core.db

/**
 * Plain data holder for an article group: id, key, feed and term.
 */
data class Article_group (
    val id: Long,
    val key: String,
    val feed: String,
    val term: String
)
