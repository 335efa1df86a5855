/*
 * Carries one result row's key, title and Long published value as an immutable value object.
 */
package com.velrotor.core.db

public data class SelectContentColumnstByTitleSubstring(
  public val key: String,
  public val title: String,
  public val published: Long
)
