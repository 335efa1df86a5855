/*
 * Owns the SQLite driver and the Database built on it, mapping the Int columns of four tables with
 * IntColumnAdapter so they are stored as Long. The companion reaches the shared instance through
 * Core rather than holding one itself, and close releases the driver at most once.
 */
package com.velrotor.core.db

import app.cash.sqldelight.adapter.primitive.IntColumnAdapter

import com.velrotor.core.Core

import java.io.IOException

class DatabaseCore(databaseDriverFactory: DatabaseDriverFactory) {

    companion object {
        val instance get() = Core.databaseCore
        val database get() = Core.databaseCore.database
    }

    /**
     * Declared before database because property initializers run in order and database needs this
     * driver.
     */
    private val driver = databaseDriverFactory.createDriver()
    private var closed = false

    /**
     * Each Adapter gets one IntColumnAdapter per Int column of its table: 2, 6, 4 and 5
     * respectively.
     */
    internal val database: Database = Database(
        driver = driver,
        page_categoryAdapter = Page_category.Adapter(
            IntColumnAdapter,
            IntColumnAdapter
        ),
        page_hotspotAdapter = Page_hotspot.Adapter(
            IntColumnAdapter,
            IntColumnAdapter,
            IntColumnAdapter,
            IntColumnAdapter,
            IntColumnAdapter,
            IntColumnAdapter
        ),
        publicationAdapter = Publication.Adapter(
            IntColumnAdapter,
            IntColumnAdapter,
            IntColumnAdapter,
            IntColumnAdapter
        ),
        publication_sectionAdapter = Publication_section.Adapter(
            IntColumnAdapter,
            IntColumnAdapter,
            IntColumnAdapter,
            IntColumnAdapter,
            IntColumnAdapter
        )
    )

    init {
        Core.log("DB schema version: ${Database.Schema.version}")
    }

    @Throws(IOException::class)
    fun close() {
        // closed is set in finally, so if driver.close throws it is not retried and later calls do
        // nothing.
        if (!closed) {
            try {
                driver.close()
            } finally {
                closed = true
            }
        }
    }
}
