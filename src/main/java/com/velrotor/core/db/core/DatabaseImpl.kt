/*
 * Builds a Database over one SqlDriver: every query group gets that same driver, and the four
 * groups over page_category, page_hotspot, publication and publication_section also get their
 * column adapter. Transactions come from TransacterImpl over the same driver, so one transaction
 * can cover statements from any of the query groups. The nested Schema object creates all version
 * 1 tables and indexes through the driver. That must happen on the database before any query group
 * reads or writes these tables. Outside this module, instances and the schema are reached through
 * the KClass<Database> extensions, because the class is internal.
 */
package com.velrotor.core.db.core

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import com.velrotor.core.db.ArticleGroupQueries
import com.velrotor.core.db.ArticleQueries
import com.velrotor.core.db.ArticleViewTemplateQueries
import com.velrotor.core.db.ArticlesSnapshotQueries
import com.velrotor.core.db.Database
import com.velrotor.core.db.GeneralFunctionQueries
import com.velrotor.core.db.PageCategoryQueries
import com.velrotor.core.db.PageHotspotQueries
import com.velrotor.core.db.Page_category
import com.velrotor.core.db.Page_hotspot
import com.velrotor.core.db.Publication
import com.velrotor.core.db.PublicationQueries
import com.velrotor.core.db.PublicationSectionQueries
import com.velrotor.core.db.Publication_section

/**
 * Each adapter parameter is used once, for the query group over the table of the same name; the
 * driver is shared by the base class and all query groups.
 */
@Suppress("OVERRIDE_BY_INLINE", "NAME_SHADOWING", "REDUNDANT_PROJECTION")
internal class DatabaseImpl(
  driver: SqlDriver,
  page_categoryAdapter: Page_category.Adapter,
  page_hotspotAdapter: Page_hotspot.Adapter,
  publicationAdapter: Publication.Adapter,
  publication_sectionAdapter: Publication_section.Adapter,
) : TransacterImpl(driver), Database {
  /**
   * Query groups are built eagerly when the instance is created, and groups without a custom
   * column type take only the driver.
   */
  override val articleQueries: ArticleQueries = ArticleQueries(driver)

  override val articleGroupQueries: ArticleGroupQueries = ArticleGroupQueries(driver)

  override val articleViewTemplateQueries: ArticleViewTemplateQueries =
      ArticleViewTemplateQueries(driver)

  override val articlesSnapshotQueries: ArticlesSnapshotQueries = ArticlesSnapshotQueries(driver)

  override val generalFunctionQueries: GeneralFunctionQueries = GeneralFunctionQueries(driver)

  /**
   * Groups for tables with adapted columns receive the adapter passed to the constructor, which
   * converts those column values between their stored form and their Kotlin type.
   */
  override val pageCategoryQueries: PageCategoryQueries = PageCategoryQueries(driver,
      page_categoryAdapter)

  override val pageHotspotQueries: PageHotspotQueries = PageHotspotQueries(driver,
      page_hotspotAdapter)

  override val publicationQueries: PublicationQueries = PublicationQueries(driver,
      publicationAdapter)

  override val publicationSectionQueries: PublicationSectionQueries =
      PublicationSectionQueries(driver, publication_sectionAdapter)

  /**
   * The value result type means create and migrate complete synchronously and return their result
   * directly.
   */
  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    // Version 1 is the only version, so create alone defines the whole schema.
    override val version: Long
      get() = 1

    // Tables come first and indexes after them, because each index needs its table to exist
    // already. A null identifier caches no statement, and 0 parameters are bound because each SQL
    // text is fixed. The CREATE TABLE statements and the unindexed-guard indexes below have no IF
    // NOT EXISTS, so running create twice on one database makes execute fail.
    override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      driver.execute(null, """
          |CREATE TABLE article (
          |    id INTEGER NOT NULL PRIMARY KEY,
          |    key TEXT NOT NULL,
          |    title TEXT NOT NULL,
          |    published INTEGER NOT NULL,
          |    updated INTEGER NOT NULL,
          |    version INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // An article_group row links a key to a feed and a term; the indexes below let lookups start
      // from any of these columns.
      driver.execute(null, """
          |CREATE TABLE article_group (
          |    id INTEGER NOT NULL PRIMARY KEY,
          |    key TEXT NOT NULL,
          |    feed TEXT NOT NULL,
          |    term TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // This table has no id column: the unique index on query makes query its identifying column,
      // with one row per query string.
      driver.execute(null, """
          |CREATE TABLE article_view_template (
          |    query TEXT NOT NULL,
          |    hash TEXT NOT NULL,
          |    package_url TEXT NOT NULL,
          |    updated INTEGER NOT NULL
          |    -- TODO download status?
          |)
          """.trimMargin(), 0)
      // query gets only a non-unique index, so several snapshots may be stored for the same query,
      // each with its own updated value.
      driver.execute(null, """
          |CREATE TABLE articles_snapshot (
          |    query TEXT NOT NULL,
          |    snapshot TEXT NOT NULL,
          |    updated INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // A category spans the inclusive page range first_page to last_page of one publication; for
      // example, first_page 3 and last_page 6 covers four pages.
      driver.execute(null, """
          |CREATE TABLE page_category (
          |    id              INTEGER NOT NULL PRIMARY KEY,
          |    publication_id  INTEGER NOT NULL REFERENCES publication(id),
          |    first_page      INTEGER NOT NULL,
          |    last_page       INTEGER NOT NULL,
          |    display_name    TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // label is the only nullable column here, and z_position is the last column of the
      // page_hotspot index, so the hotspots of one page can be read in z_position order straight
      // from the index.
      driver.execute(null, """
          |CREATE TABLE page_hotspot (
          |    id              INTEGER NOT NULL PRIMARY KEY,
          |    publication_id  INTEGER NOT NULL REFERENCES publication(id),
          |    page            INTEGER NOT NULL,
          |    z_position      INTEGER NOT NULL,
          |    -- bounding box:
          |    bb_left         INTEGER NOT NULL,
          |    bb_top          INTEGER NOT NULL,
          |    bb_right        INTEGER NOT NULL,
          |    bb_bottom       INTEGER NOT NULL,
          |    -- full contour path:
          |    contour         TEXT NOT NULL,
          |    -- data:
          |    label           TEXT, -- or display_name?
          |    type            TEXT NOT NULL, -- 'article', 'link', 'page', 'ad', ... (or as INTEGER?)
          |    content         TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // The defaults let an insert leave out the status columns: a new row starts with no pages
      // downloaded, nothing imported, download_count 1 and download_completed NULL.
      // download_started has no default, so it must always be supplied.
      driver.execute(null, """
          |CREATE TABLE publication (
          |    id                      INTEGER NOT NULL PRIMARY KEY,
          |    customer                TEXT NOT NULL,
          |    folder_id               INTEGER NOT NULL,       -- for the full "customer/folder_id" title. TODO neceesary?
          |    catalog                 INTEGER NOT NULL,
          |    display_name            TEXT NOT NULL,
          |    pages                   INTEGER NOT NULL,
          |    publication_date        TEXT NOT NULL,          -- 'YYYY-MM-DD'
          |    spread_file_type        TEXT NOT NULL,          -- 'large', 'vector_{jpeg1024,jpeg1536,webp1024,webp2048}'
          |    spread_version          INTEGER NOT NULL,       -- the pages and sections themselves
          |    spread_enrichments_version INTEGER NOT NULL,    -- page categories, hotspots (articles and enrichments), and maybe more in the future.
          |    auto_delete             INTEGER NOT NULL DEFAULT 0,  -- negation of auto delete lock
          |    -- download status:
          |    pages_downloaded        INTEGER NOT NULL DEFAULT 0,          -- range: 0 - pages. TODO downloaded pages may not be consecutive!
          |    spread_enrichments_imported INTEGER NOT NULL DEFAULT 0,
          |    articles_imported       INTEGER NOT NULL DEFAULT 0,
          |    download_count          INTEGER NOT NULL DEFAULT 1,
          |    download_started        INTEGER NOT NULL,
          |    download_completed      INTEGER DEFAULT NULL
          |)
          """.trimMargin(), 0)
      // A section has the same inclusive page range as a page category, plus its own number and
      // its width and height.
      driver.execute(null, """
          |CREATE TABLE publication_section (
          |    id                  INTEGER NOT NULL PRIMARY KEY,
          |    publication_id      INTEGER NOT NULL REFERENCES publication(id),
          |    first_page          INTEGER NOT NULL,
          |    last_page           INTEGER NOT NULL, -- should always be the next first_page - 1, or the total page count for the last section. That is unless we should support missing sections.
          |    number              INTEGER NOT NULL, -- can in theory be set by the server to a value the client cannot calculate. E.g. when a section is missing.
          |    display_name        TEXT NOT NULL, -- TODO could be nullable - a way for the server to make the client generate the name based on its language?
          |    width               INTEGER NOT NULL,
          |    height              INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // Only the article and article_group indexes use IF NOT EXISTS; the index names that follow
      // are created unconditionally.
      driver.execute(null, """CREATE INDEX IF NOT EXISTS ix_article_key ON article(key)""", 0)
      driver.execute(null, """CREATE INDEX IF NOT EXISTS ix_article_title ON article(title)""", 0)
      driver.execute(null,
          """CREATE INDEX IF NOT EXISTS ix_article_published_title ON article(published, title)""",
          0)
      driver.execute(null,
          """CREATE INDEX IF NOT EXISTS ix_article_group_feed_key ON article_group(feed, key)""", 0)
      driver.execute(null,
          """CREATE INDEX IF NOT EXISTS ix_article_group_term_key ON article_group(term, key)""", 0)
      driver.execute(null,
          """CREATE INDEX IF NOT EXISTS ix_article_group_feed_term_key ON article_group(feed, term, key)""",
          0)
      driver.execute(null,
          """CREATE INDEX IF NOT EXISTS ix_article_group_key ON article_group(key)""", 0)
      // Because this index is unique, inserting a second template with an existing query string
      // fails, which keeps one template per query.
      driver.execute(null,
          """CREATE UNIQUE INDEX avt_query_index ON article_view_template(query)""", 0)
      driver.execute(null, """CREATE INDEX avt_hash_index ON article_view_template(hash)""", 0)
      driver.execute(null, """CREATE INDEX query_index ON articles_snapshot(query)""", 0)
      driver.execute(null, """CREATE INDEX updated_index ON articles_snapshot(updated)""", 0)
      driver.execute(null,
          """CREATE INDEX publication_id_first_page_pc ON page_category (publication_id, first_page)""",
          0)
      driver.execute(null,
          """CREATE INDEX publication_id_page_z_position ON page_hotspot (publication_id, page, z_position)""",
          0)
      // A publication is identified by its customer and catalog pair; inserting a duplicate pair
      // fails.
      driver.execute(null,
          """CREATE UNIQUE INDEX customer_catalog ON publication(customer, catalog)""", 0)
      // The same three columns appear in two orders, so lookups led by customer and folder_id, or
      // led by publication_date, can each use an index.
      driver.execute(null,
          """CREATE INDEX customer_folder_id_publication_date ON publication(customer, folder_id, publication_date)""",
          0)
      // publication_date is stored as zero-padded year-month-day text, so ordering this index by
      // text also orders it by date.
      driver.execute(null,
          """CREATE INDEX publication_date_customer_folder_id ON publication(publication_date, customer, folder_id)""",
          0)
      driver.execute(null,
          """CREATE INDEX publication_id_first_page_ps ON publication_section (publication_id, first_page)""",
          0)
      // This is reached only after every statement above has run without an exception.
      return QueryResult.Unit
    }

    // With version 1 as the only version, there is no older schema to upgrade from, so this runs
    // no statements and ignores the callbacks.
    override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> = QueryResult.Unit
  }
}
