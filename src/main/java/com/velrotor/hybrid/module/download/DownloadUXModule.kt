/*
 * Drives the downloads screen's top bar. It applies the saved auto-delete interval, shows the
 * optional left text and icon, and can embed a navigation module for which it acts as container.
 * Actions arrive through navigateTo as "Destination.argument" paths and either change the
 * auto-delete preference, open a menu or dialog, or delete publications. When a navigation module
 * is configured, super.attached waits until moduleNeedsDisplay runs; otherwise it runs at once. UI
 * writes made from callbacks are posted to the main looper.
 */
package com.velrotor.hybrid.module.download

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import com.velrotor.core.ApplicationCoreModuleContainerUXInterface
import com.velrotor.core.Core
import com.velrotor.core.ToastInfo
import com.velrotor.core.publication.DownloadData
import com.velrotor.core.publication.PublicationKey
import com.velrotor.hybrid.Module
import com.velrotor.hybrid.NativeMapper
import com.velrotor.hybrid.R
import com.velrotor.hybrid.applyDrawableColorTheme
import com.velrotor.hybrid.applyFontTheme
import com.velrotor.hybrid.module.ModuleFactory

class DownloadUXModule(
	container: ApplicationCoreModuleContainerUXInterface,
	moduleId: String, context: Context, lifecycle: Lifecycle
) : Module(container, moduleId, context, lifecycle), ApplicationCoreModuleContainerUXInterface {
	/**
	 * Set only when a navigation config exists, so moduleNeedsDisplay and
	 * detachModuleConfiguration skip it when it is null.
	 */
	private var navigationModule: Module? = null
	private val moduleView =
		View.inflate(context, R.layout.download_container_topbar_module, this)
	private val textViewRight = moduleView.findViewById<TextView>(R.id.notification_text_right)
	private val textViewLeft = moduleView.findViewById<TextView>(R.id.notification_text_left)
	private val iconView = moduleView.findViewById<ImageView>(R.id.notification_icon_right)
	private val navigationHolder = moduleView.findViewById<FrameLayout>(R.id.notification_navigation_layout)

	/**
	 * Theme keys, listed in themeProperties and resolved in applyTheme.
	 */
	private val textFont = "menu_sections_header"
	private val elementColor = "content_element_color"

	override fun themeProperties(): List<String> {
		return listOf(textFont, elementColor)
	}

	private var deletionDescriptionString = ""

	// Applies the stored auto delete interval and sets up the top bar views
	override fun attached() {
		// Maps the stored setting to days: daily 1, weekly 7, monthly 31. A missing or unknown
		// value maps to Int.MAX_VALUE, which skips the purge below.
		val autoDeletePreference = Core.applicationCore.readGlobalPreference("autoDelete") as String?
		val autoDeleteInDays = when (autoDeletePreference) {
			"daily" -> 1
			"weekly" -> 7
			"monthly" -> 31
			else -> Int.MAX_VALUE
		}

		if (autoDeleteInDays < Int.MAX_VALUE) {
			Core.publicationCore.deleteExpiredPublications(autoDeleteInDays)
		}

		val textLeft = module.getPropertyString("TextLeft")
		if (textLeft.isBlank()) {
			textViewLeft!!.visibility = View.GONE
		} else {
			textViewLeft!!.visibility = View.VISIBLE
			textViewLeft!!.text = textLeft
		}

		val iconId = module.getPropertyString("iconId")
		if (!iconId.isBlank()) {
			iconView!!.setImageResource(NativeMapper.getIcon(iconId))
			iconView!!.visibility = View.VISIBLE
		} else {
			iconView!!.visibility = View.GONE
		}

		// Re-reads the preference. A missing value is passed as blank, which setAutoDelete turns
		// into monthly and writes back, so the first attach skips the purge but later ones purge
		// after 31 days.
		setAutoDelete(Core.applicationCore.readGlobalPreference("autoDelete") as String? ?: "")

		// With a navigation config, attaching finishes later in moduleNeedsDisplay. Without one,
		// the holder is hidden and attaching finishes here.
		val navigationConfiguration = module.getMap("TopBarNavigationModule")
		if (navigationConfiguration.isNotEmpty()) {
			setupNavigationModule(navigationConfiguration)
		} else {
			navigationHolder!!.visibility = View.GONE
			super.attached()
		}
	}

	override fun detachModuleConfiguration() {
		super.detachModuleConfiguration()
		navigationModule?.detachModuleConfiguration()
	}

	override fun applyTheme() {
		super.applyTheme()

		val textFont = module.getThemeFont(textFont, elementColor)
		textViewLeft!!.applyFontTheme(textFont)
		textViewRight!!.applyFontTheme(textFont)
		iconView!!.applyDrawableColorTheme(module.getThemeColor(elementColor))
	}

	private fun setupNavigationModule(navigationConfiguration: Map<String, Any?>) {

		// Stays hidden until moduleNeedsDisplay fills it.
		navigationHolder!!.visibility = View.GONE

		// This module is passed as the child's container, which is why it implements the container
		// interface.
		navigationModule = ModuleFactory(this, context, lifecycle).createAndAttach(navigationConfiguration)

	}

	// Shows the navigation module on the main thread and finishes attaching
	override fun moduleNeedsDisplay(moduleId: String) {
		// If no navigation module exists, the post does nothing and super.attached is not reached
		// here. Each call clears the holder, re-adds the child and calls super.attached again.
		Handler(Looper.getMainLooper()).post {
			navigationModule?.let {
				navigationHolder!!.visibility = View.VISIBLE
				navigationHolder!!.removeAllViews()
				navigationHolder!!.addView(navigationModule)
				super.attached()
			}
		}
	}

	override fun navigateTo(localPath: String) {
		Core.log("DownloadUXModule: navigateTo: $localPath")

		// Splits at the last dot: "SetAutoDelete.weekly" gives destination SetAutoDelete and
		// argument weekly. A path without a dot yields the whole string for both.
		val destination = localPath.substringBeforeLast(".")
		val argument = localPath.substringAfterLast(".")
		when (destination) {
			"DeletionIntervalOptions" -> openDeletionIntervalMenu()
			"SetAutoDelete" -> setAutoDelete(argument)
			"MultiSelect" -> startMultiSelect()
			"DeleteAll" -> deleteAll()
			else -> Core.errorLog("DownloadsUXModule navigateTo unable to handle: $localPath")
		}
	}

	private fun openDeletionIntervalMenu() {
		Core.log("DownloadUXModule: openDeletionInterval()")

		Core.applicationCore.navigateTo("Application:presentActions(moduleId=$moduleId,hasCloseOption=true)")
	}

	private fun setAutoDelete(value: String) {
		// Other values are stored as given. An unknown one shows the "never deleted" text and
		// disables the purge on the next attach.
		val autoDeleteValue = if (value.isBlank()) "monthly" else value
		Core.applicationCore.writeGlobalPreference("autoDelete", autoDeleteValue)
		Handler(Looper.getMainLooper()).post {
			textViewRight!!.text = mapAutoDeleteSettingToText(autoDeleteValue)
		}
	}

	private fun mapAutoDeleteSettingToText(setting: String) = when (setting) {
		"daily" -> Core.translate("Items are deleted daily")
		"weekly" -> Core.translate("Items are deleted weekly")
		"monthly" -> Core.translate("Items are deleted monthly")
		else -> Core.translate("Items are never deleted")
	}

	private fun startMultiSelect() {
		// Same property that DownloadModule lists. An empty list shows the error toast instead of
		// the dialog.
		val downloadMapList = module.getList("downloads") as List<Map<String, Any?>>
		val downloads = DownloadData.listOfFromMaps(downloadMapList)

		if (downloads.isEmpty()) {
			toastError()
			return
		}

		val deletionDialog = module.getPropertyStringOrNull("ConfirmDeleteModal.Id")
		// Without a configured ConfirmDeleteModal.Id, nothing is presented.
		deletionDialog?.run {
			Core.applicationCore.navigateTo("Application:presentDialog(moduleId=$deletionDialog)")
		}
	}

	private fun deleteAll() {
		val downloadMapList = module.getList("downloads") as List<Map<String, Any?>>
		val downloads = DownloadData.listOfFromMaps(downloadMapList)

		if (downloads.isEmpty()) {
			toastError()
		} else {
			downloads.forEach {
				// Deletes by the customer and catalog pair, the same pair DownloadModule uses as
				// each item's key.
				Core.publicationCore.deletePublication(PublicationKey(it.publicationData.customer, it.publicationData.catalog))

			}
		}
	}

	// Show error if there are no downloads
	private fun toastError() {
		// The configured text replaces the English default when the property is set.
		val toastText = module.getPropertyString("toastNoDownloads", "You have no downloads to delete")
		Core.toastCore.addToastToQueue(ToastInfo(title = toastText, iconId = "error"))
	}

	// Needed to implement the interface but plays no part in this design
	override fun defaultModuleSpacing(): Int = 0
	override fun enclosingContainerId(): String = ""
	override fun moduleSpacing(): Int = 0
	override fun scrollToModule(moduleId: String) {
	}

	override fun scrollToTop() {
	}
}
