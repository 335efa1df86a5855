package com.velrotor.core.db

// Reports the "article" table as changed so its listeners are notified.
internal object DeleteAllArticlesLambda : Function1<Function1<String, Unit>, Unit> {
  override fun invoke(emit: Function1<String, Unit>) {
    // Only this table name is emitted, so listeners on other tables hear nothing.
    emit.invoke("article")
  }
}
