package com.velrotor.core.db

// Reports the "article" table as changed so its listeners are notified.
internal object InsertArticleEmitLambda : Function1<Function1<String, Unit>, Unit> {
  override fun invoke(emit: Function1<String, Unit>) {
    // One emit covers the insert; only "article" listeners are notified.
    emit.invoke("article")
  }
}
