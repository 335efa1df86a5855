/*
 * Exposes SQLite connection functions read through generalFunctionQueries.
 * runAndGetLastInsertRowId and runAndGetChanges run the caller's block and then the follow-up
 * query inside one transaction, so the value read and logged reflects that block's writes on the
 * same connection.
 */
package com.velrotor.core.db

import com.velrotor.core.Core

@Suppress("MemberVisibilityCanBePrivate")
class GeneralFunctions {

    /**
     * Resolved once at construction, so GeneralFunctions must be created after Core.databaseCore
     * exists.
     */
    private val database: Database = DatabaseCore.instance.database
    private val generalFunctionQueries: GeneralFunctionQueries = database.generalFunctionQueries

    fun runAndGetLastInsertRowId(block: () -> Unit): Long {
        return database.transactionWithResult {
            block()
            lastInsertRowId().also {
                Core.log("GeneralFunctions rowId = $it")
            }
        }
    }

    fun runAndGetChanges(block: () -> Unit): Long {
        return database.transactionWithResult {
            block()
            changes().also {
                Core.log("GeneralFunctions changes = $it")
            }
        }
    }

    /**
     * Private because its result only means something right after the block, inside the same
     * transaction.
     */
    private fun lastInsertRowId(): Long {
        return generalFunctionQueries.lastInsertRowId().executeAsOne()
    }

    private fun changes(): Long {
        return generalFunctionQueries.changes().executeAsOne()
    }

    fun totalChanges(): Long {
        return generalFunctionQueries.totalChanges().executeAsOne()
    }

    fun sqliteVersion(): String {
        return generalFunctionQueries.sqliteVersion().executeAsOne()
    }

}
