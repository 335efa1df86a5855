/*
 * Exposes the schema and a factory as Database::class.schema and Database::class.newInstance(...),
 * so callers never name the internal implementation. The schema should be created on a new
 * database before an instance uses it.
 */
@file:JvmName("DatabaseImplKt")

package com.velrotor.core.db.core

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import com.velrotor.core.db.Database
import com.velrotor.core.db.Page_category
import com.velrotor.core.db.Page_hotspot
import com.velrotor.core.db.Publication
import com.velrotor.core.db.Publication_section

import kotlin.reflect.KClass

public val KClass<Database>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = DatabaseImpl.Schema

/**
 * Passes its arguments unchanged, in the same order, to the DatabaseImpl constructor.
 */
public fun KClass<Database>.newInstance(
  driver: SqlDriver,
  page_categoryAdapter: Page_category.Adapter,
  page_hotspotAdapter: Page_hotspot.Adapter,
  publicationAdapter: Publication.Adapter,
  publication_sectionAdapter: Publication_section.Adapter,
): Database = DatabaseImpl(driver, page_categoryAdapter, page_hotspotAdapter, publicationAdapter,
    publication_sectionAdapter)
