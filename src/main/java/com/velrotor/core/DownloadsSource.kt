/*
 * Exposes one configuration entry per publication, carrying its download status and progress, so
 * downloads can be shown as a data source. updateList fills the data from a publication lookup,
 * and a change listener registered at construction keeps it current. A list change rebuilds
 * everything. Status and progress changes instead patch a single entry through the configuration
 * core on its next clean loop. prepareForRemoval must be called to detach that listener.
 */
package com.velrotor.core

import com.velrotor.core.publication.DownloadData
import com.velrotor.core.publication.PublicationKey

class DownloadsSource(name: String) : DataVerseSource(name, mapOf()) {

    private var hasValidData: Boolean = false

    /**
     * Scopes node ids to this source's name, so sources with different names yield distinct ids
     * for the same publication.
     */
    private val idPrefix = "DownloadsSource_${name}_"

    private val changeListener = object : PublicationCore.ChangeListener {
        override fun downloadStatusChanged(publicationKey: PublicationKey, status: DownloadData.Status) {
            updateDownloadData(publicationKey, mapOf("downloadStatus" to status.configurationValue), "downloadStatus")
        }

        override fun downloadProgressChanged(publicationKey: PublicationKey, permille: Int) {
            updateDownloadData(publicationKey, mapOf("downloadProgress" to permille), "downloadProgress")
        }

        override fun listChanged() {
            updateList()
        }
    }

    init {
        // Starts empty so data is set before the lookup callback runs; hasValidData stays false
        // until then.
        data = listOf<Any>()
        Core.log("DownloadsSource init " + idPrefix)
        updateList()
        Core.publicationCore.registerChangeListener(changeListener)
    }

    override fun refreshAction() {
        updateList()
    }

    private fun updateDownloadData(publicationKey: PublicationKey, changesMap: Map<String, Any?>, callerIdSuffix: String) {
        val nodeId = getNodeId(publicationKey)
        val s = "updateDownloadData_" + nodeId + "_" + callerIdSuffix
        // The key combines the node id and the changed field, so status and progress updates for
        // one publication carry separate keys.
        Core.configurationCore.runOnceOnNextCleanLoop(s, execute = {
            Core.configurationCore.updateConfigurationAtId(nodeId, changesMap)
        })
    }

    private fun updateList() {
        Core.publicationCore.lookupPublications {
            var list = mutableListOf<Map<String, Any?>>()
            it.forEach {
                // Downloaded share of the pages in permille, capped at MAX_PERMILLE
                val permille = Math.min((1000 * (it.downloadStatus?.pagesDownloaded ?: 0) / it.pages), MAX_PERMILLE)

                // For example, 37 of 200 pages gives 1000*37/200 = 185 with integer division, so
                // the status is PARTIAL. A missing downloadStatus counts as 0 pages.
                val downloadStatus = if (permille == MAX_PERMILLE) DownloadData.Status.COMPLETE else DownloadData.Status.PARTIAL

                val map = mapOf(
                        "Id" to getNodeId(it.publicationKey)
                ) + DownloadData(it, downloadStatus, permille).toConfiguration()

                list.add(map)
            }
            // Replaces the whole list at once, then marks the data valid.
            data = list
            hasValidData = true
        }
    }

    private fun getNodeId(publicationKey: PublicationKey) = idPrefix + publicationKey.urlValue()

    /**
     * Stops the callbacks registered in init.
     */
    override fun prepareForRemoval() {
        Core.publicationCore.unregisterChangeListener(changeListener)
    }

    override fun hasValidData(): Boolean {
        return hasValidData
    }

    companion object {
        const val MAX_PERMILLE = 1000
    }
}
