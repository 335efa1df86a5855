/*
 * Passes the article_group table name to the callback once per invocation.
 */
package com.velrotor.core.db

internal object InsertArticleGroupEmit : (
  (String) -> Unit,
) -> Unit {
  override fun invoke(emit: (String) -> Unit) {
    emit("article_group")
  }
}
