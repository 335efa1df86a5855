package com.velrotor.core.db

// Reports the "article" table as changed so its listeners are notified.
internal object DeleteArticleByKeyEmitLambda : Function1<Function1<String, Unit>, Unit> {
  override fun invoke(emit: Function1<String, Unit>) {
    // Just the one table name is reported for this delete.
    emit.invoke("article")
  }
}
