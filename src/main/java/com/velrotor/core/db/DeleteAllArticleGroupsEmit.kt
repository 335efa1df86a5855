/*
 * Passes the article_group table name to the callback, once per call.
 */
package com.velrotor.core.db

internal object DeleteAllArticleGroupsEmit : (
  (String) -> Unit,
) -> Unit {
  override fun invoke(emit: (String) -> Unit) {
    emit("article_group")
  }
}
