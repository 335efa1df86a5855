/*
 * Builds an Article from the six row values, handing them to its constructor in the order
 * received.
 */
package com.velrotor.core.db

internal object SelectAllArticlesMapper : (
  Long,
  String,
  String,
  Long,
  Long,
  Long,
) -> Article {
  override fun invoke(
    id: Long,
    key: String,
    title: String,
    published: Long,
    updated: Long,
    version: Long,
  ) = Article(
    id,
    key,
    title,
    published,
    updated,
    version
  )
}
