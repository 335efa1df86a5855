package com.velrotor.core.db

// Reports the "article" table as changed so its listeners are notified.
internal object DeleteArticleByIdEmitLambda : Function1<Function1<String, Unit>, Unit> {
  override fun invoke(emit: Function1<String, Unit>) {
    // Listeners keyed on any table other than "article" are not told.
    emit.invoke("article")
  }
}
