/*
 * Builds an Article_group from four values given in id, key, feed, term order, one property each.
 */
package com.velrotor.core.db

internal object SelectAllArticleGroupsRowMapper : (
  Long,
  String,
  String,
  String,
) -> Article_group {
  override fun invoke(
    id: Long,
    key: String,
    feed: String,
    term: String,
  ): Article_group = Article_group(
        id = id,
        key = key,
        feed = feed,
        term = term
      )
}
