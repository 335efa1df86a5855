/*
 * Shows one downloaded publication as a card with a cover image, a date, a progress overlay and a
 * play/pause button, and keeps it in step with the download engine. attached() reads the customer,
 * catalog and labels from module properties and adds a delete action to this module's
 * configuration. It then subscribes to downloadProgress and downloadStatus and posts the click
 * handlers and image load to the main thread. Property changes go through updateStatus to the
 * overlay text and updateActionOverlay, and button taps stop or start the download in
 * Core.publicationCore based on the current status. applyTheme dereferences the icons loaded in
 * attached, so it relies on attached having run first.
 */
package com.velrotor.hybrid.module.download

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.lifecycle.Lifecycle

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.velrotor.core.ApplicationCoreModuleContainerUXInterface
import com.velrotor.core.ConfigurationAccessor
import com.velrotor.core.ConfigurationHelper
import com.velrotor.core.Core
import com.velrotor.core.DateHelper
import com.velrotor.core.ModuleSize
import com.velrotor.core.NavigationHelper
import com.velrotor.core.publication.DownloadData.Status
import com.velrotor.core.publication.PublicationKey
import com.velrotor.core.util.ThemeColor
import com.velrotor.core.util.ThemeEnum
import com.velrotor.core.util.ThemeFont
import com.velrotor.hybrid.Module
import com.velrotor.hybrid.NativeMapper
import com.velrotor.hybrid.R
import com.velrotor.hybrid.ScreenUtility
import com.velrotor.hybrid.applyFontTheme

import java.io.File

class DownloadItemModule(
        container: ApplicationCoreModuleContainerUXInterface,
        moduleId: String,
        context: Context,
        lifecycle: Lifecycle
) : Module(container, moduleId, context, lifecycle) {

    companion object {
        const val MODULE_TYPE = "DownloadItem"
    }

    /**
     * Passing this as the root attaches the inflated views as children of the module, and the
     * returned view is used for every lookup below.
     */
    private val moduleView = View.inflate(context, R.layout.downloads_item_module, this)

    private val downloadsImage: ImageView = moduleView.findViewById(R.id.download_item_image)!!

    private val publicationTitleView: TextView = moduleView.findViewById(R.id.download_item_publication_title)!!

    private val publicationDateView: TextView = moduleView.findViewById(R.id.download_item_publication_date)!!

    private val itemLayout: ConstraintLayout = moduleView.findViewById(R.id.download_item_layout)!!

    private val progressBar: ProgressBar = moduleView.findViewById(R.id.download_item_progress_bar)!!

    private val actionsLayout: ConstraintLayout = moduleView.findViewById(R.id.download_item_actions_layout)!!

    private val overlayLayout: ConstraintLayout = moduleView.findViewById(R.id.download_item_overlay)!!

    private val actionButton: ImageButton = moduleView.findViewById(R.id.download_item_action_button)!!

    private val overlayText: TextView = moduleView.findViewById(R.id.download_item_overlay_text)!!

    /**
     * The fixed height of the title strip, converted to dp, which both size methods add to or
     * subtract from the scaled image height.
     */
    private val titleContainerHeight = ScreenUtility.pxToDp(moduleView.findViewById<ConstraintLayout>(R.id.download_item_text_layout)!!.layoutParams.height)

    private val moreActionsButton: ImageButton = moduleView.findViewById(R.id.download_item_more_button)!!

    private var publicationTitle = ""

    /**
     * Stays 0 until attached runs, and becomes -1 when the catalog property is absent.
     */
    private var catalog: Long = 0

    private var customer = ""

    /**
     * Loaded in attached and tinted in applyTheme, and updateActionOverlay swaps it with
     * pauseDownloadIcon on actionButton.
     */
    private var startDownloadIcon : Drawable? = null

    private var pauseDownloadIcon : Drawable? = null

    override fun attached() {
        customer = module.getPropertyString("customer")

        catalog = module.getPropertyInt("catalog", -1).toLong()

        publicationTitle = module.getPropertyString("publicationLabel", "Missing Title")

        val publicationDate = module.getPropertyString("publicationDate", "Missing Date")

        // This key selects the stored cover, and the same customer/catalog pair is rebuilt for the
        // viewer, stop, start and delete calls.
        val publicationKey = PublicationKey(customer, catalog)

        val frontpageImagePath = Core.publicationCore.getDownloadedFrontPageImagePath(publicationKey)

        publicationTitleView.text = publicationTitle

        // The title text is still set, but the view is hidden, so only the date shows under the
        // cover.
        publicationTitleView.visibility = View.GONE

        publicationDateView.text = DateHelper(publicationDate).format("dd.MM.yyyy")

        // The delete button template gets this moduleId and becomes the only navigation entry of a
        // ContextOptions module under ExtendedActionsModule, which openExtendedActions presents
        // and navigateTo answers for the delete path.
        val actionTemplate = Core.applicationCore.configurationFromTemplateAsMap(
            "DeletePublicationButton",
            mapOf("moduleId" to moduleId)
        )

        val updates = mapOf(
            "ExtendedActionsModule" to mapOf(
                "ModuleType" to "ContextOptions",
                "Navigation" to listOf(actionTemplate)
            )
        )

        Core.configurationCore.updateConfigurationAtId(moduleId, updates)

        // mutate() gives these icons their own drawable state, so the tint set in applyTheme does
        // not change other users of the same icon resources.
        startDownloadIcon = ContextCompat.getDrawable(context, NativeMapper.getIcon("play"))?.mutate()
        pauseDownloadIcon = ContextCompat.getDrawable(context, NativeMapper.getIcon("pause"))?.mutate()

        // The callback gets the names of the properties that changed, so updateStatus can handle
        // progress and status apart.
        subscribeToProperties(listOf("downloadProgress", "downloadStatus")) { props, moduleConfig: ConfigurationHelper ->
            updateStatus(props, moduleConfig)
        }

        val handler = Handler(Looper.getMainLooper())

        // Listener setup and the image load are posted to the main looper; frontpageImagePath was
        // resolved above and is captured for showImage.
        handler.post {
            moreActionsButton.setOnClickListener { openExtendedActions() }

            downloadsImage.setOnClickListener {
                // The key is rebuilt from the fields at tap time, and the viewer always opens at
                // page 1.
                val publicationKey = PublicationKey(customer, catalog)

                val viewerLocation = NavigationHelper.buildViewerSpread(
                    publicationKey = publicationKey.urlValue(),
                    page = "1"

                )

                Core.applicationCore.navigateTo(viewerLocation)
            }

            actionButton.setOnClickListener { handleOnDownloadClick() }

            showImage(frontpageImagePath)
        }

        // The base attach runs only after the fields, subscription and configuration update are in
        // place.
        super.attached()
    }

    private fun updateStatus(props: List<String>, moduleConfig: ConfigurationHelper) {
        if (props.contains("downloadProgress")) {
            val progress = moduleConfig.getPropertyInt("downloadProgress")

            // The bar takes the raw value, and the overlay text is that value as a percent of the
            // bar's max.
            progressBar.progress = progress

            // The float cast avoids integer division; progress 250 of max 1000 gives 25.0, shown
            // as "25 %", and toInt truncates, so 999 of 1000 shows "99 %".
            val progressValue = (progress.toFloat() / progressBar.max.toFloat() * 100).toInt()

            val progressText = "${progressValue} %"

            val handler = Handler(Looper.getMainLooper())

            handler.post {
                overlayText.text = progressText
            }
        }

        if (props.contains("downloadStatus")) {
            val status = moduleConfig.getPropertyString("downloadStatus")

            // Unknown or missing status strings become null, which updateActionOverlay logs as an
            // error.
            updateActionOverlay(Status.fromStringOrNull(status))
        }
    }

    /**
     * Only the local path delete is acted on; any other path does nothing.
     */
    override fun navigateTo(localPath: String) {
        when (localPath) {
            "delete" -> handleOnDeleteClick()
        }
    }

    /**
     * Reads the status at tap time: DOWNLOADING stops the download, PARTIAL resumes it, and
     * COMPLETE or an unknown status does nothing.
     */
    private fun handleOnDownloadClick() {
        val moduleConfig = module as ConfigurationAccessor

        val status = Status.fromStringOrNull(moduleConfig.getPropertyString("downloadStatus"))

        when (status) {
            Status.DOWNLOADING -> {
                Core.publicationCore.stopDownload(PublicationKey(customer, catalog))
            }

            Status.PARTIAL -> {
                val publicationKey = PublicationKey(customer, catalog)

                // The download starts only when validateCached invokes its callback, and its
                // result is only logged.
                Core.validationCore.validateCached(publicationKey) {
                    Core.publicationCore.startDownload(publicationKey) { result ->
                        Core.log("downloadResult: $result")
                    }
                }
            }

            else -> {
                return
            }
        }
    }

    private fun handleOnDeleteClick() {
        val key = PublicationKey(customer, catalog)

        Core.publicationCore.deletePublication(key)
    }

    /**
     * Runs on the main thread; COMPLETE hides the overlay but leaves the button icon as it was.
     */
    private fun updateActionOverlay(status: Status?) {
        val handler = Handler(Looper.getMainLooper())

        handler.post {
            when (status) {

                null -> {
                    val msg = "No download status currently set on module: ${moduleId}"

                    Core.errorLog(msg)
                }

                Status.DOWNLOADING -> {
                    actionButton.setImageDrawable(pauseDownloadIcon)
                    overlayLayout.visibility = View.VISIBLE
                }

                Status.PARTIAL -> {
                    actionButton.setImageDrawable(startDownloadIcon)
                    overlayLayout.visibility = View.VISIBLE
                }

                Status.COMPLETE -> {
                    overlayLayout.visibility = View.GONE
                }

                else -> {
                    // Leaves only the posted lambda, not updateActionOverlay.
                    return@post
                }
            }
        }
    }

    private fun openExtendedActions() {
        // Asks the application to present this module's action list with a close option, which
        // holds the delete entry set up in attached.
        Core.applicationCore.navigateTo("Application:presentActions(moduleId=${moduleId},hasCloseOption=true)")
    }

    private fun showImage(imagePath: String) {
        val file = File(Core.platform.absolutePath(imagePath))

        // With no cover file on disk, the method logs and returns before any Glide request, so
        // isReady is not set here.
        if (!file.isFile) {
            Core.errorLog("Missing front page image file: $imagePath")

            return
        }

        val handler = Handler(Looper.getMainLooper())

        handler.post {
            // Loads the file at full size with high priority, showing a grey placeholder and a 250
            // ms cross-fade.
            Glide.with(downloadsImage)
                .load(file)
                .placeholder(
                    ColorDrawable(Color.parseColor("#E0E0E0"))
                )
                .apply(
                    RequestOptions()
                        .override(Target.SIZE_ORIGINAL)
                        .priority(Priority.HIGH)
                )
                .listener(object : RequestListener<Drawable> {
                    override fun onResourceReady(
                        resource: Drawable,
                        model: Any,
                        target: Target<Drawable>?,
                        dataSource: DataSource,
                        isFirstResource: Boolean
                    ): Boolean {
                        // Marks the module ready and asks the container to display it again now
                        // that the cover is present.
                        isReady = true

                        container.moduleNeedsDisplay(moduleId)

                        // Returning false lets Glide place the drawable into downloadsImage
                        // itself.
                        return false
                    }

                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>,
                        isFirstResource: Boolean
                    ): Boolean {
                        // Returning false leaves failure handling to Glide; isReady is not
                        // changed.
                        return false
                    }
                })
                .transition(DrawableTransitionOptions.withCrossFade(250))
                .into(downloadsImage)
        }
    }

    override fun heightForWidth(width: Int): ModuleSize {
        val imageHeight = module.getPropertyInt("image.height", 400)

        val imageWidth = module.getPropertyInt("image.width", 300)

        // The image aspect ratio scales the width, then the title strip is added; with the 400x300
        // defaults, width 150 gives 150*400/300 = 200, plus titleContainerHeight. Multiplying
        // before dividing keeps the integer result precise.
        val retHeight = ((imageHeight * width) / imageWidth) + titleContainerHeight

        return setLayoutSize(ModuleSize(width, retHeight))
    }

    override fun widthForHeight(height: Int): ModuleSize {
        val imageHeight = module.getPropertyInt("image.height", 400)

        val imageWidth = module.getPropertyInt("image.width", 300)

        // The inverse of heightForWidth; a height of 200 plus titleContainerHeight with the
        // defaults gives 200*300/400 = 150.
        val retWidth = ((height - titleContainerHeight) * imageWidth) / imageHeight

        return setLayoutSize(ModuleSize(retWidth, height))
    }

    /**
     * Lists the key of each font and color that applyTheme reads.
     */
    override fun themeProperties(): List<String> {
        val themeKeys = listOf<ThemeEnum>(
                ThemeFont.MODULE_CONTENT_H4,
                ThemeColor.CONTENT_ELEMENT,
                ThemeFont.MODULE_CONTENT_DETAILS,
                ThemeColor.CONTENT_TERTIARY,
                ThemeColor.BRAND_PRIMARY,
                ThemeColor.CONTENT_ELEMENT_ACCENT
        ).map { it.key }

        return themeKeys
    }

    override fun applyTheme() {
        super.applyTheme()

        // SRC_IN keeps the icon's shape (alpha) and fills it with the given color.
        fun tintDrawable(drawable: Drawable, color: Int): Drawable {
            val wrappedDrawable = DrawableCompat.wrap(drawable)
            DrawableCompat.setTint(wrappedDrawable, color)
            DrawableCompat.setTintMode(wrappedDrawable, PorterDuff.Mode.SRC_IN)
            return wrappedDrawable
        }

        module
                .getThemeFont(ThemeFont.MODULE_CONTENT_H4, ThemeColor.CONTENT_ELEMENT)
                .let { publicationTitleView.applyFontTheme(it) }

        module
                .getThemeFont(ThemeFont.MODULE_CONTENT_DETAILS, ThemeColor.CONTENT_TERTIARY)
                .let { publicationDateView.applyFontTheme(it) }

        module
                .getThemeFont(ThemeFont.MODULE_CONTENT_H4, ThemeColor.CONTENT_ELEMENT_ACCENT)
                .let { overlayText.applyFontTheme(it) }

        NativeMapper
                .getColor(module.getThemeColor(ThemeColor.CONTENT_ELEMENT_ACCENT))
                .also {
                    // The tint is applied through the mutated icon instances; the wrapped drawable
                    // returned by tintDrawable is not used.
                    tintDrawable(startDownloadIcon!!, it)
                    tintDrawable(pauseDownloadIcon!!, it)
                }

        val progressColor = module.getThemeColor(ThemeColor.BRAND_PRIMARY)

        // Mutating first limits the brand color to this bar's drawable.
        progressBar.progressDrawable?.mutate()?.setTint(NativeMapper.getColor(progressColor))
    }
}
