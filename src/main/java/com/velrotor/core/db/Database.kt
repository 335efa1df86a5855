/*
 * Declares the database entry point: an interface that groups nine per-table query objects and,
 * through Transacter, lets callers run them inside transactions. Its companion supplies the schema
 * and an invoke operator, so callers build an instance as if by constructor, passing a driver plus
 * one column adapter for each table that needs one.
 */
package com.velrotor.core.db

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import com.velrotor.core.db.core.newInstance
import com.velrotor.core.db.core.schema

interface Database : Transacter {
    val articleGroupQueries: ArticleGroupQueries
    val articleQueries: ArticleQueries
    val articleViewTemplateQueries: ArticleViewTemplateQueries
    val articlesSnapshotQueries: ArticlesSnapshotQueries
    val generalFunctionQueries: GeneralFunctionQueries
    val pageCategoryQueries: PageCategoryQueries
    val pageHotspotQueries: PageHotspotQueries
    val publicationQueries: PublicationQueries
    val publicationSectionQueries: PublicationSectionQueries

    companion object {
        /**
         * Read from Database::class on each access rather than stored in the companion.
         */
        val Schema: SqlSchema<QueryResult.Value<Unit>>
            get() = Database::class.schema

        /**
         * Passes the driver and the four adapters to newInstance in the same order they are
         * declared here.
         */
        operator fun invoke(
            driver: SqlDriver,
            page_categoryAdapter: Page_category.Adapter,
            page_hotspotAdapter: Page_hotspot.Adapter,
            publicationAdapter: Publication.Adapter,
            publication_sectionAdapter: Publication_section.Adapter
        ): Database = Database::class.newInstance(driver, page_categoryAdapter, page_hotspotAdapter, publicationAdapter,
            publication_sectionAdapter)
    }
}
