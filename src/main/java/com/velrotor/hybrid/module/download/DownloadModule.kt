/*
 * Turns the module's "downloads" property into one child module config per download and hands that
 * list to the application core under this module's id. attached reads the source name before
 * subscribing, so each config built in updateDownloads can embed it in mirror bindings that track
 * download status and progress.
 */
package com.velrotor.hybrid.module.download

import android.content.Context
import androidx.lifecycle.Lifecycle
import com.velrotor.core.ApplicationCoreModuleContainerUXInterface
import com.velrotor.core.ConfigurationHelper
import com.velrotor.core.Core
import com.velrotor.core.publication.DownloadData
import com.velrotor.hybrid.module.VerticalScrollModule

class DownloadModule(
	container: ApplicationCoreModuleContainerUXInterface,
	moduleId: String, context: Context, lifecycle: Lifecycle
) : VerticalScrollModule(container, moduleId, context, lifecycle) {

	private var sourceName = ""

	override fun attached() {

		setDefaultDesiredCellWidth(200)

		// Must be read before the subscription below, because every item config built in
		// updateDownloads embeds it in its binding paths.
		sourceName = module.getPropertyString("sourceName")

		subscribeToProperty("downloads", ::updateDownloads)

		super.attached()
	}

	fun updateDownloads(properties: List<String>, result: ConfigurationHelper) {

		val downloadMapList = result.getList("downloads") as List<Map<String, Any?>>
		val downloads = DownloadData.listOfFromMaps(downloadMapList)
		// One config per download, in the order of the property's list.
		val downloadModuleConfigs = downloads.map {
			createDownloadItemModuleConfig(it)
		}

		Core.applicationCore.addModulesToModuleList(moduleId, downloadModuleConfigs)
	}


	private fun createDownloadItemModuleConfig(downloadData: DownloadData): Map<String, Any?> {

		val customer = downloadData.publicationData.customer
		val catalog = downloadData.publicationData.catalog

		// Status and progress are binding strings, not values, and both point at the same
		// per-publication source entry.
		return mapOf(
			"ModuleType" to "DownloadItem",
			"publicationDate" to downloadData.publicationData.publicationDate,
			"publicationLabel" to customer,
			"customer" to customer,
			"catalog" to catalog,
			"downloadStatus" to "{mirror:DownloadsSource_${sourceName}_${customer}/${catalog}.downloadStatus}",
			"downloadProgress" to "{mirror:DownloadsSource_${sourceName}_${customer}/${catalog}.downloadProgress}",
			"sourceName" to sourceName,
			"Id" to "id${key(downloadData)}",
			"key" to key(downloadData)
		)
	}

	/**
	 * Example: customer "acme" and catalog "c1" give key "acme/c1" and Id "idacme/c1", and the
	 * same pair forms the path in both mirror bindings.
	 */
	private fun key(downloadData: DownloadData) =
		"${downloadData.publicationData.customer}/${downloadData.publicationData.catalog}"
}
