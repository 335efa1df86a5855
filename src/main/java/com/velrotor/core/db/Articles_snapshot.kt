/*
 * Holds one articles_snapshot row, with updated in Unix seconds.
 */
package com.velrotor.core.db

public data class Articles_snapshot(
    public val query: String,
    public val snapshot: String,
    public val updated: Long,
)
