/*
 * Hands the article_group table name to the given callback on each call.
 */
package com.velrotor.core.db

internal object DeleteArticleGroupByKeyAndFeedEmit : (
  (String) -> Unit,
) -> Unit {
  override fun invoke(emit: (String) -> Unit) {
    emit("article_group")
  }
}
