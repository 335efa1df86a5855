/*
 * Reports article_group, the one table this delete touches, through the callback.
 */
package com.velrotor.core.db

internal object DeleteArticleGroupByIdEmit : (
  (String) -> Unit,
) -> Unit {
  override fun invoke(emit: (String) -> Unit) {
    emit("article_group")
  }
}
