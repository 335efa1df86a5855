/*
 * Carries one result row's key, title and Long published value, compared by value.
 */
package com.velrotor.core.db

public data class SelectContentColumnsByTitle(
  public val key: String,
  public val title: String,
  public val published: Long
)
