/*
 * Builds a page overview container when it is attached, using its "publicationKey" property. The
 * key is parsed and stored in currentPublication, and then the full publication data is looked up
 * asynchronously. The callback turns each section into a page that holds one
 * "PageOverviewVertical" module, and it reads currentPublication to build module ids and keys. The
 * resulting pages are written into the configuration at this container's id, and the base class
 * attach runs only after that update completes.
 */
package com.velrotor.hybrid.container.pageOverview

import com.velrotor.core.ApplicationCoreContainerUXInterface
import com.velrotor.core.Core
import com.velrotor.core.publication.FullPublicationData
import com.velrotor.core.publication.PublicationKey
import com.velrotor.hybrid.container.ContainerFragment

class PageOverviewContainerFragment(): ContainerFragment(), ApplicationCoreContainerUXInterface {
    private var environmentId: String? = null
    internal var currentPublication: PublicationKey? = null

    /**
     * This does not call super directly; the base attach is deferred to the configuration-update
     * callback in updateConfiguration.
     */
    override fun attached() {
        populateContainer()
    }

    private fun populateContainer() {
        val pages = mutableListOf<Map<String, Any?>>()
        val pattern = container.getPropertyStringOrNull("pattern")
        val publicationKeyValue = container.getProperty("publicationKey")
        // If the key is missing, the container stays unpopulated and the base attach is never
        // reached.
        if (publicationKeyValue == null) {
            return
        }
        if (publicationKeyValue !is String) {
            Core.errorLog("PageOverviewContainer: unable to lookup publicationKey got: $publicationKeyValue")
            return
        }
        // The value is expected as "name/number", so "daily/42" gives PublicationKey("daily", 42);
        // anything after a second slash is dropped.
        val publicationKeyParts = publicationKeyValue.split("/")
        currentPublication = PublicationKey(
            publicationKeyParts[0],
            publicationKeyParts[1].toLong()
        )
        Core.log("PageOverviewContainerFragment: populateContainer: ${containerId} publication ${currentPublication?.urlValue()}")
        val currentPub = currentPublication!!
        Core.publicationCore.lookupFullPublicationData(currentPub) { gotFullPublicationData(it, pages, pattern) }
    }

    private fun gotFullPublicationData(
        fullPublicationData: FullPublicationData?,
        pages: MutableList<Map<String, Any?>>,
        pattern: String?
    ) {
        if (fullPublicationData == null) {
            Core.errorLog("PageOverviewContainer: full publication lookup failed")
            // Show a placeholder page instead of the overview
            pages.add(
                mutableMapOf(
                    "Title" to "No downloaded publication for PublicationKey",
                    "EmptyModule" to mapOf(
                        "ModuleType" to "EmptyLayout",
                        "text" to "Publication overview not available"
                    )
                )
            )
            updateConfiguration(pages)
            return
        }
        // Sections are numbered from 1, so three sections yield pages titled "Section 1" to
        // "Section 3" with ids ending in _section1 to _section3. Zero sections writes an empty
        // Pages list.
        for (sectionIndex in 1..fullPublicationData.sections.size) {
            val module = mutableMapOf<String, Any?>(
                "ModuleType" to "PageOverviewVertical",
                "Id" to "PageOverview_${currentPublication?.urlValue()}_section$sectionIndex",
                "publicationKey" to currentPublication?.urlValue(),
                "section" to sectionIndex,
            )
            // The pattern is copied into each module only when the container defines one.
            pattern?.let { module["pattern"] = pattern }
            val page = mapOf(
                "Title" to Core.applicationCore.translate("Section $sectionIndex"),
                "Modules" to listOf(module)
            )
            pages.add(page)
        }
        updateConfiguration(pages)
    }

    private fun updateConfiguration(pages: List<Map<String, Any?>>) {
        val configuration = mapOf(
            "Pages" to pages,
            "moduleSpacing" to 0
        )
        // super.attached() runs only after the configuration is stored, so the base class sees the
        // new pages.
        Core.configurationCore.updateConfigurationAtId(containerId, configuration) { super.attached() }
    }

    override fun doNavigateToPath(localPath: String): Boolean {
        if (super.doNavigateToPath(localPath)) { return true }
        when(localPath) {
            "" -> return true
        }
        return true
    }
}
