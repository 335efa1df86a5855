/*
 * Carries one result row's key, title and Long published value; equality compares all three.
 */
package com.velrotor.core.db

public data class SelectContentColumnsByTitlePrefix(
  public val key: String,
  public val title: String,
  public val published: Long
)
