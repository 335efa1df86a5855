/*
 * Sends the article_group table name to the callback each time it is invoked.
 */
package com.velrotor.core.db

internal object DeleteArticleGroupByKeyEmit : (
  (String) -> Unit,
) -> Unit {
  override fun invoke(emit: (String) -> Unit) {
    emit("article_group")
  }
}
