/*
 * Row type pairing the updated and version values from a keyed select.
 */
package com.velrotor.core.db

data class SelectArticleVersionColumnsByKey(
    val updated: Long,
    val version: Long,
)
