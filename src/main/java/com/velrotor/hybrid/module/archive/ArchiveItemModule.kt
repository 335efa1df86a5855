/*
 * Renders one archive entry as a cover image above a formatted publication date, configured
 * entirely from module properties. On attach it starts an HTTP download of the image, and once the
 * download is done it loads the file into the image view with Glide on the main thread. A tap on
 * the image navigates to the viewer for the publication built from customer and catalog. A
 * subscription to "isSelected" scrolls the container to this item. The two sizing methods keep the
 * image's aspect ratio plus a fixed date row.
 */
package com.velrotor.hybrid.module.archive

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Lifecycle
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.velrotor.core.ApplicationCoreModuleContainerUXInterface
import com.velrotor.core.ConfigurationHelper
import com.velrotor.core.Core
import com.velrotor.core.DateHelper
import com.velrotor.core.HttpCore
import com.velrotor.core.ModuleSize
import com.velrotor.core.NavigationHelper
import com.velrotor.core.publication.PublicationKey
import com.velrotor.core.util.ThemeColor
import com.velrotor.core.util.ThemeFont
import com.velrotor.hybrid.Module
import com.velrotor.hybrid.R
import com.velrotor.hybrid.ScreenUtility
import com.velrotor.hybrid.applyFontTheme
import java.io.File

/**
 * The ArchiveItemModule is used to render a single image (newspaper cover or similar)
 * It is used by the Archive Module (as an item renderer)
 */
class ArchiveItemModule(container: ApplicationCoreModuleContainerUXInterface, moduleId: String, context: Context, lifecycle: Lifecycle):
    Module(container, moduleId, context, lifecycle) {

    companion object {
        const val MODULE_TYPE = "ArchiveItem"
    }

    private val moduleView = inflate(context, R.layout.archive_item_module, this)

    private val itemLayout: ConstraintLayout = moduleView.findViewById(R.id.archive_item_layout)!!
    private val archiveImage: ImageView = findViewById(R.id.archive_item_image)!!
    private val publicationDateView: TextView = findViewById(R.id.archive_item_publication_date)!!
    private val actionButton: ImageButton = findViewById(R.id.archive_item_more_button)!!

    /**
     * Height of the date row, converted from its layout pixel height to dp; both sizing methods
     * add or subtract it so the image part alone follows the aspect ratio.
     */
    private val titleHeight: Int = ScreenUtility.pxToDp(publicationDateView.layoutParams.height)

    /**
     * Download in flight for the cover image; it is set when the download starts and cleared once
     * it reports DONE.
     */
    private var request: HttpCore.Request? = null
    private var isSelected: Boolean = false

    override fun themeProperties(): List<String> {
        return listOf(
                ThemeColor.BRAND_PRIMARY,
                ThemeColor.MODULE_BACKGROUND,
                ThemeFont.MODULE_CONTENT_H4,
                ThemeColor.CONTENT_ELEMENT,
                ThemeFont.MODULE_CONTENT_DETAILS,
                ThemeColor.CONTENT_TERTIARY
        ).map { it.key }
    }

    override fun attached() {

        val customer = module.getPropertyString("customer")
        val publicationDate = module.getPropertyString("publicationDate", "Missing Date")
        val imageUrl = module.getPropertyString("image.url")
        val catalog = module.getPropertyInt("catalog").toLong()
        val showOnlyDate = module.getPropertyBoolean("showOnlyDate")
        val dateFormat = module.getPropertyString("dateFormat", "dd.MM.yyyy")

        // The download starts before the date and click handling are set up, so it runs in
        // parallel with the rest of attach.
        showImage(imageUrl)
        publicationDateView.text = DateHelper(publicationDate).format(dateFormat)
        actionButton.visibility = GONE

        archiveImage.setOnClickListener {
            // The key is built when the image is tapped, from values read at attach; the viewer
            // opens at spread "1".
            val publicationKey = PublicationKey.invoke(customer, catalog).urlValue()
            val viewerSpread = NavigationHelper.buildViewerSpread(publicationKey, "1")
            Core.applicationCore.navigateTo(viewerSpread)
        }

        // The subscription is registered before super.attached(), so later "isSelected" changes
        // reach updateSelected.
        subscribeToProperty("isSelected", ::updateSelected)

        super.attached()
    }

    fun updateSelected(properties: List<String>, result: ConfigurationHelper) {
        // Only the exact string "true" selects; a missing value or any other string deselects.
        isSelected = result.getPropertyStringOrNull("isSelected") == "true"
        updateSelectionMarker()
    }

    /**
     * Scrolls this item into view on the main thread when it is selected.
     */
    private fun updateSelectionMarker() {
        val me = this

        // The scroll is posted to the main looper, and isSelected is read when the post runs, so
        // the latest selection state decides whether to scroll.
        Handler(Looper.getMainLooper()).post {
            val toScroll = me.isSelected
            if (toScroll) {
                container.scrollToModule(moduleId)
            }
        }
    }

    private fun showImage(path: String) {
        val target = module.getPropertyString("image.target", "")
        // In PENDING the request's priority is raised to HIGH; in DONE the file is shown; every
        // other state is ignored.
        request = Core.httpCore.loadDataURL(path, target) { state, request ->
            when (state) {
                HttpCore.Request.Status.PENDING -> {
                    request.priority = HttpCore.Priority.HIGH
                }
                HttpCore.Request.Status.DONE -> {
                    this.request = null
                    val destinationPath = request.destinationPath
                    val handler = Handler(Looper.getMainLooper())
                    handler.post {
                        // The file is read through the platform's absolute path for
                        // destinationPath; a grey placeholder shows until it loads, and the image
                        // is loaded at original size with a 250 ms cross-fade.
                        Glide.with(context)
                            .load(File(Core.platform.absolutePath(destinationPath!!)))
                            .placeholder(ColorDrawable(Color.parseColor("#E0E0E0")))
                            .apply(RequestOptions().override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).priority(Priority.HIGH))
                            .transition(DrawableTransitionOptions.withCrossFade(250))
                            .into(archiveImage)
                    }
                }
                else -> {
                    // Do nothing
                }
            }
        }
    }


    override fun applyTheme() {
        super.applyTheme()
        // The date text takes the H4 content font in the content element colour.
        val theme = module.getThemeFont(ThemeFont.MODULE_CONTENT_H4, ThemeColor.CONTENT_ELEMENT)
        publicationDateView.applyFontTheme(theme)
    }

    override fun heightForWidth(width: Int): ModuleSize {
        val imageHeight = module.getPropertyInt("image.height", 400)
        val imageWidth = module.getPropertyInt("image.width", 300)
        // The height keeps the image ratio plus the date row; with the 400×300 defaults, width 150
        // gives 150×400/300 = 200, plus titleHeight. Integer division truncates.
        val height = titleHeight + (imageHeight * width) / imageWidth
        return setLayoutSize(ModuleSize(width, height))
    }

    override fun widthForHeight(height: Int): ModuleSize {
        val imageHeight = module.getPropertyInt("image.height", 400)
        val imageWidth = module.getPropertyInt("image.width", 300)
        // This is the inverse of heightForWidth; with the defaults and titleHeight 50, height 450
        // gives (400×300)/400 = 300.
        val width = ((height - titleHeight) * imageWidth) / imageHeight
        return setLayoutSize(ModuleSize(width, height))
    }
}
