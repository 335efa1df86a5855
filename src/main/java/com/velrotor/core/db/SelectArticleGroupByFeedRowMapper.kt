/*
 * Builds an Article_group from four column values; the feed_ parameter fills the feed property.
 */
package com.velrotor.core.db

internal object SelectArticleGroupByFeedRowMapper : (
  Long,
  String,
  String,
  String,
) -> Article_group {
  override fun invoke(
    id: Long,
    key: String,
    feed_: String,
    term: String,
  ): Article_group = Article_group(
        id = id,
        key = key,
        feed = feed_,
        term = term
      )
}
