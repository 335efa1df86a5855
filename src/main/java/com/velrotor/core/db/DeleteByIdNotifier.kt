/*
 * Hands the table name "publication" to emit, marking that table as affected.
 */
package com.velrotor.core.db

private object DeleteByIdNotifier : Function1<(String) -> Unit, Unit> {
    override operator fun invoke(emit: (String) -> Unit) {
        emit("publication")
    }
}
