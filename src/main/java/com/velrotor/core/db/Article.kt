package com.velrotor.core.db

typealias ArticleKey = String
typealias ArticleVersion = Long
typealias EpochSeconds = Long

/**
 * One row of the article table, columns in table order.
 */
public data class Article(
  public val id: Long,
  public val key: String,
  public val title: String,
  public val published: Long,
  public val updated: Long,
  public val version: Long,
)
