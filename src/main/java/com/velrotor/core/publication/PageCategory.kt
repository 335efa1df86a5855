/*
 * Names a run of pages bounded by firstPage and lastPage for display.
 */
package com.velrotor.core.publication

data class PageCategory(
  val firstPage: Int,
  val lastPage: Int,
  val displayName: String
)
