/*
 * Stores publications and their child rows (sections, page categories and hotspots) and reads them
 * back as domain objects, using the query objects of the shared database. Writing a download
 * inserts or rewrites the publication row first and then its children, all keyed by the
 * publication's row id. Progress goes through increasePagesDownloaded and completeDownload on that
 * same id. Reads map rows back to domain types, and any hotspot row that cannot be mapped is
 * logged and dropped instead of failing the whole lookup.
 */
package com.velrotor.core.db

import com.velrotor.core.Core
import com.velrotor.core.db.pageHotspot.SelectByPublicationId
import com.velrotor.core.publication.FullPublicationData
import com.velrotor.core.publication.PageCategory
import com.velrotor.core.publication.PageHotspot
import com.velrotor.core.publication.PublicationData
import com.velrotor.core.publication.PublicationDownloadStatus
import com.velrotor.core.publication.PublicationKey
import com.velrotor.core.publication.PublicationSection
import com.velrotor.core.publication.PublicationSpreadData
import com.velrotor.core.publication.Rectangle
import com.velrotor.core.publication.TitleKey
import com.velrotor.core.util.TimeUtil

import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

class Publications {

    /**
     * Used only to obtain the row id created by the publication insert.
     */
    private val generalFunctions = GeneralFunctions()

    /**
     * Internal rather than private, so other classes in the module can run publication queries
     * directly.
     */
    internal val publicationQueries: PublicationQueries
    private val pageCategoryQueries: PageCategoryQueries
    private val publicationSectionQueries: PublicationSectionQueries
    private val pageHotspotQueries: PageHotspotQueries

    /**
     * The database is read once here, so Core.databaseCore.database must already be set up before
     * a Publications is constructed.
     */
    init {
        Core.databaseCore.database.let {
            publicationQueries = it.publicationQueries
            pageCategoryQueries = it.pageCategoryQueries
            publicationSectionQueries = it.publicationSectionQueries
            pageHotspotQueries = it.pageHotspotQueries

        }
    }

    /**
     * Delegates to the customer/catalog overload, the pair that identifies a publication row.
     */
    fun lookupPublicationId(publicationKey: PublicationKey): Long? =
        lookupPublicationId(publicationKey.customer, publicationKey.catalog)

    /**
     * executeAsOneOrNull gives null when no row matches; SQLDelight throws instead if more than
     * one row matches.
     */
    fun lookupPublicationId(customer: String, catalog: Long): Long? =
        publicationQueries.selectIdByPublication(
            customer = customer,
            catalog = catalog,
        ).executeAsOneOrNull()

    /**
     * Creates the publication row with download_started set to now in epoch seconds, then adds its
     * children, and returns the new row id for later progress calls.
     */
    fun insertForDownload(
        publicationData: PublicationData,
        publicationSections: List<PublicationSection>,
        pageCategories: List<PageCategory>,
        pageHotspots: List<PageHotspot>,
    ): Long {
        // The id returned for this insert becomes the publication_id of every child row below.
        val publicationId = generalFunctions.runAndGetLastInsertRowId {
            publicationQueries.insertForDownload(
                customer = publicationData.customer,
                folder_id = publicationData.folderId,
                catalog = publicationData.catalog,
                display_name = publicationData.displayName,
                pages = publicationData.pages,
                publication_date = publicationData.publicationDate,
                spread_file_type = publicationData.spreadData.fileType,
                spread_version = publicationData.spreadData.version,
                spread_enrichments_version = publicationData.spreadData.enrichmentVersion,
                download_started = TimeUtil.nowEpochSeconds(),
            )
        }

        // Children must come after the parent insert because they need its generated id.
        insertChildRows(
            publicationId = publicationId,
            publicationSections = publicationSections,
            pageCategories = pageCategories,
            pageHotspots = pageHotspots,
        )

        return publicationId
    }

    /**
     * Unpacks a FullPublicationData into the list-based overload and returns the new row id.
     */
    fun insertForDownload(fullPublicationData: FullPublicationData) =
        insertForDownload(
            publicationData = fullPublicationData.publicationData,
            publicationSections = fullPublicationData.sections,
            pageCategories = fullPublicationData.pageCategories,
            pageHotspots = fullPublicationData.pageHotspots
        )

    /**
     * The counter raised here is what comes back as downloadStatus.pagesDownloaded when the row is
     * mapped.
     */
    fun increasePagesDownloaded(publicationId: Long) {
        publicationQueries.increasePagesDownloadedById(publicationId)
    }

    /**
     * Stamps download_completed with the current time in epoch seconds, the same unit as
     * download_started.
     */
    fun completeDownload(publicationId: Long) {
        publicationQueries.completeDownloadById(
            download_completed = TimeUtil.nowEpochSeconds(),
            id = publicationId,
        )
    }

    /**
     * Rewrites an existing row in place: customer and catalog are not passed, so the publication
     * keeps its identity, while download_started is reset to now. Child rows are replaced as a
     * whole set, not merged.
     */
    fun updateForDownload(
        publicationId: Long,
        publicationData: PublicationData,
        publicationSections: List<PublicationSection>,
        pageCategories: List<PageCategory>,
        pageHotspots: List<PageHotspot>,
    ) {
        // Every metadata column is overwritten from publicationData, so a field left unchanged by
        // the caller is still written again.
        publicationQueries.updateForDownloadById(
            folder_id = publicationData.folderId,
            display_name = publicationData.displayName,
            pages = publicationData.pages,
            publication_date = publicationData.publicationDate,
            spread_file_type = publicationData.spreadData.fileType,
            spread_version = publicationData.spreadData.version,
            spread_enrichments_version = publicationData.spreadData.enrichmentVersion,
            download_started = TimeUtil.nowEpochSeconds(),
            id = publicationId,
        )

        // Old children are removed first; otherwise the reinserted rows would sit alongside the
        // previous ones and lookups would return both.
        deleteChildRows(
            publicationId = publicationId
        )

        insertChildRows(
            publicationId = publicationId,
            publicationSections = publicationSections,
            pageCategories = pageCategories,
            pageHotspots = pageHotspots,
        )
    }

    fun updateForDownload(
        publicationId: Long,
        fullPublicationData: FullPublicationData,
    ) =
        updateForDownload(
            publicationId = publicationId,
            publicationData = fullPublicationData.publicationData,
            publicationSections = fullPublicationData.sections,
            pageCategories = fullPublicationData.pageCategories,
            pageHotspots = fullPublicationData.pageHotspots,
        )

    /**
     * Deletes the publication and all rows linked to it
     */
    fun delete(publicationId: Long) {
        // Children go first, so no child row is left pointing at an id that no longer exists.
        deleteChildRows(publicationId = publicationId)

        publicationQueries.deleteById(publicationId)
    }

    /**
     * Issues one insert per list element; an empty list inserts nothing for that kind of child.
     */
    private fun insertChildRows(
        publicationId: Long,
        publicationSections: List<PublicationSection>,
        pageCategories: List<PageCategory>,
        pageHotspots: List<PageHotspot>,
    ) {
        // Insert children

        publicationSections.forEach { publicationSection ->
            publicationSectionQueries.insert(
                publication_id = publicationId,
                first_page = publicationSection.firstPage,
                last_page = publicationSection.lastPage,
                number = publicationSection.number,
                display_name = publicationSection.displayName,
                width = publicationSection.width,
                height = publicationSection.height,
            )
        }

        // Categories keep only a page range and a name; the range is stored as given, with no
        // check.
        pageCategories.forEach { pageCategory ->
            pageCategoryQueries.insert(
                publication_id = publicationId,
                first_page = pageCategory.firstPage,
                last_page = pageCategory.lastPage,
                display_name = pageCategory.displayName,
            )
        }

        // The bounding box is flattened into four columns, and the type is stored as its name
        // string. pageHotspotMapper turns that name back with PageHotspot.Type.valueOfOrNull, so a
        // name it does not recognise makes the hotspot disappear on read.
        pageHotspots.forEach { pageHotspot ->
            with(pageHotspot.boundingBox) {
                pageHotspotQueries.insert(
                    publication_id = publicationId,
                    page = pageHotspot.page,
                    z_position = pageHotspot.zPosition,
                    bb_left = left,
                    bb_top = top,
                    bb_right = right,
                    bb_bottom = bottom,
                    contour = pageHotspot.contour,
                    label = pageHotspot.label,
                    type = pageHotspot.type.name,
                    content = pageHotspot.content,
                )
            }
        }
    }

    /**
     * Deletes all three child kinds for the id; deleting an id with no children does nothing.
     */
    private fun deleteChildRows(publicationId: Long) {
        pageHotspotQueries.deleteByPublicationId(publicationId)
        pageCategoryQueries.deleteByPublicationId(publicationId)
        publicationSectionQueries.deleteByPublicationId(publicationId)
    }

    /**
     * Paged over all publications; offset defaults to 0, so limit 20 with offset 20 gives the
     * second page of twenty. Only publication rows are read, without children.
     */
    fun lookupPublications(limit: Long, offset: Long = 0): List<PublicationData> =
        publicationQueries.selectAllPaged(
            limit = limit,
            offset = offset
        ).executeAsList().map(this::fullPublicationDataMapper)

    /**
     * Same paging as lookupPublications, limited to rows whose customer and folder_id match the
     * title key.
     */
    fun lookupPublicationsByTitle(titleKey: TitleKey, limit: Long, offset: Long = 0): List<PublicationData> =
        publicationQueries.selectByTitlePaged(
            customer = titleKey.customer,
            folder_id = titleKey.folderId,
            limit = limit,
            offset = offset
        ).executeAsList().map(this::fullPublicationDataMapper)

    /**
     * One query finds the parent by customer and catalog, and its row id then drives three more
     * queries for the children; null when the parent is absent.
     */
    fun lookupFullPublicationData(publicationKey: PublicationKey): FullPublicationData? =
        publicationQueries.selectByPublication(
            customer = publicationKey.customer,
            catalog = publicationKey.catalog,
        ).executeAsOneOrNull()?.let { dbFullPublicationData ->
            val dbPublicationId = dbFullPublicationData.id

            FullPublicationData(
                publicationData = fullPublicationDataMapper(dbFullPublicationData),
                sections = lookupSections(dbPublicationId),
                pageCategories = lookupPageCategories(dbPublicationId),
                pageHotspots = lookupPageHotspots(dbPublicationId),
            )
        }

    /**
     * Reads only the parent row, so it skips the three child queries of lookupFullPublicationData.
     */
    fun lookupPublication(publicationKey: PublicationKey): PublicationData? =
        publicationQueries.selectByPublication(
            customer = publicationKey.customer,
            catalog = publicationKey.catalog,
        ).executeAsOneOrNull()?.let(this::fullPublicationDataMapper)

    /**
     * Returns the sections of this publication, or a single fallback section if there are none
     */
    fun lookupSectionsWithFallback(publicationId: Long, fallbackCallback: () -> PublicationSection): List<PublicationSection> =
        lookupSections(publicationId).ifEmpty { listOf(fallbackCallback()) }



    /**
     * The mapper is passed to the query, so each row is built directly as a PublicationSection.
     */
    fun lookupSections(publicationId: Long): List<PublicationSection> =
        publicationSectionQueries.selectByPublicationId(
            publication_id = publicationId,
            mapper = ::publicationSectionMapper,
        ).executeAsList()

    fun lookupPageCategories(publicationId: Long): List<PageCategory> =
        pageCategoryQueries.selectByPublicationId(
            publication_id = publicationId,
            mapper = ::pageCategoryMapper,
        ).executeAsList()

    /**
     * mapNotNull drops hotspots whose type or content cannot be turned into an instance, so the
     * result can be shorter than the stored rows.
     */
    fun lookupPageHotspots(publicationId: Long): List<PageHotspot> =
        pageHotspotQueries.selectByPublicationId(
            publication_id = publicationId,
        )
            .executeAsList()
            .mapNotNull(::selectByPageHotspotMapper)
            .toList()

    /**
     * Same mapping as the other overload, limited to hotspots on one page.
     */
    fun lookupPageHotspots(publicationId: Long, page: Int): List<PageHotspot> =
        pageHotspotQueries.selectByPublicationIdAndPage(
            publication_id = publicationId,
            page = page,
        )
            .executeAsList()
            .mapNotNull(::selectByPageHotspotMapper)
            .toList()


    //region Mappers

    private fun fullPublicationDataMapper(
        dbPublication: Publication
    ): PublicationData {
        // The stored start time is in epoch seconds
        val downloadStarted = Instant.fromEpochMilliseconds(dbPublication.download_started * 1000)
            .toLocalDateTime(TimeZone.of("Europe/Copenhagen"))
            .date
            .toString()
        // Logs the derived date for every mapped row, including each row of the paged lookups.
        Core.log("Publications downloadStarted: $downloadStarted")

        // downloadDate is the day the download started, taken as a date string in Copenhagen time
        // and not UTC: a start at 23:30 UTC in winter is 00:30 local time and counts as the next
        // day.
        return PublicationData(
            customer = dbPublication.customer,
            catalog = dbPublication.catalog,
            folderId = dbPublication.folder_id,
            pages = dbPublication.pages,
            publicationDate = dbPublication.publication_date,
            displayName = dbPublication.display_name,
            spreadData = fullPublicationSpreadDataMapper(dbPublication),
            downloadStatus = PublicationDownloadStatus(
                pagesDownloaded = dbPublication.pages_downloaded,
            ),
            downloadDate = downloadStarted,
        )
    }

    /**
     * Regroups the three spread columns into a single PublicationSpreadData.
     */
    private fun fullPublicationSpreadDataMapper(
        dbPublication: Publication
    ) = PublicationSpreadData(
        fileType = dbPublication.spread_file_type,
        version = dbPublication.spread_version,
        enrichmentVersion = dbPublication.spread_enrichments_version,
    )

    /**
     * Used as the query mapper in lookupSections: the query passes the selected columns to these
     * parameters in order, so the parameter order must match the select.
     */
    internal fun publicationSectionMapper(
        first_page: Int,
        last_page: Int,
        number: Int,
        name: String,
        width: Int,
        height: Int
    ) = PublicationSection(
        firstPage = first_page,
        lastPage = last_page,
        number = number,
        displayName = name,
        width = width,
        height = height
    )

    /**
     * Builds a section from a whole table row instead of separate columns.
     */
    private fun fullPublicationSectionMapper(
        dbPublicationSection: Publication_section
    ) = PublicationSection(
        firstPage = dbPublicationSection.first_page,
        lastPage = dbPublicationSection.last_page,
        number = dbPublicationSection.number,
        displayName = dbPublicationSection.display_name,
        width = dbPublicationSection.width,
        height = dbPublicationSection.height
    )

    /**
     * Used as the query mapper in lookupPageCategories, so the parameter order must match the
     * selected columns.
     */
    internal fun pageCategoryMapper(
        first_page: Int,
        last_page: Int,
        name: String
    ) = PageCategory(
        firstPage = first_page,
        lastPage = last_page,
        displayName = name
    )

    /**
     * Builds a category from a whole table row.
     */
    private fun fullPageCategoryMapper(
        dbPageCategory: Page_category
    ) = PageCategory(
        firstPage = dbPageCategory.first_page,
        lastPage = dbPageCategory.last_page,
        displayName = dbPageCategory.display_name
    )

    /**
     * The one place hotspot rows become PageHotspot objects. It returns null, after logging, for
     * an unknown type name or for any exception from createInstance, so bad rows are skipped
     * instead of failing the caller.
     */
    private fun pageHotspotMapper(
        page: Int,
        z_position: Int,
        bb_left: Int,
        bb_top: Int,
        bb_right: Int,
        bb_bottom: Int,
        contour: String,
        label: String?,
        type: String,
        content: String
    ): PageHotspot? {
        // return inside run exits pageHotspotMapper itself, so no instance is attempted for an
        // unknown type.
        val hotspotType = PageHotspot.Type.valueOfOrNull(type) ?: run {
            Core.errorLog("Unsupported hotspot type in table: '$type'")
            return null
        }

        return try {
            // The instance is built by the resolved type from the shared properties and the raw
            // content string; any Exception it throws is caught below.
            hotspotType.createInstance(
                properties = PageHotspot.Properties(
                    page = page,
                    zPosition = z_position,
                    boundingBox = Rectangle(
                        left = bb_left,
                        top = bb_top,
                        right = bb_right,
                        bottom = bb_bottom,
                    ),
                    contour = contour,
                    label = label,
                ),
                content = content,
            )
        } catch (e: Exception) {
            // Only the exception message is logged; the row is dropped by returning null.
            Core.errorLog("Error creating PageHotspot instance: ${e.message}")
            null
        }
    }

    /**
     * Adapts the per-publication query row. Both overloads share one name, and the expected row
     * type picks the right one for the function reference in each lookupPageHotspots.
     */
    private fun selectByPageHotspotMapper(
        dbSelectByPublicationId: SelectByPublicationId
    ) = pageHotspotMapper(
        page = dbSelectByPublicationId.page,
        z_position = dbSelectByPublicationId.z_position,
        bb_left = dbSelectByPublicationId.bb_left,
        bb_top = dbSelectByPublicationId.bb_top,
        bb_right = dbSelectByPublicationId.bb_right,
        bb_bottom = dbSelectByPublicationId.bb_bottom,
        contour = dbSelectByPublicationId.contour,
        label = dbSelectByPublicationId.label,
        type = dbSelectByPublicationId.type,
        content = dbSelectByPublicationId.content,
    )

    /**
     * Adapts the query row that is filtered by page, used by the page-level lookupPageHotspots.
     */
    private fun selectByPageHotspotMapper(
        dbSelectByPublicationIdAndPage: SelectByPublicationIdAndPage
    ) = pageHotspotMapper(
        page = dbSelectByPublicationIdAndPage.page,
        z_position = dbSelectByPublicationIdAndPage.z_position,
        bb_left = dbSelectByPublicationIdAndPage.bb_left,
        bb_top = dbSelectByPublicationIdAndPage.bb_top,
        bb_right = dbSelectByPublicationIdAndPage.bb_right,
        bb_bottom = dbSelectByPublicationIdAndPage.bb_bottom,
        contour = dbSelectByPublicationIdAndPage.contour,
        label = dbSelectByPublicationIdAndPage.label,
        type = dbSelectByPublicationIdAndPage.type,
        content = dbSelectByPublicationIdAndPage.content,
    )

    /**
     * Adapts a whole hotspot table row through the same null-on-failure mapping.
     */
    private fun fullPageHotspotMapper(
        dbPageHotspot: Page_hotspot
    ) = pageHotspotMapper(
        page = dbPageHotspot.page,
        z_position = dbPageHotspot.z_position,
        bb_left = dbPageHotspot.bb_left,
        bb_top = dbPageHotspot.bb_top,
        bb_right = dbPageHotspot.bb_right,
        bb_bottom = dbPageHotspot.bb_bottom,
        contour = dbPageHotspot.contour,
        label = dbPageHotspot.label,
        type = dbPageHotspot.type,
        content = dbPageHotspot.content,
    )


    //endregion
}
