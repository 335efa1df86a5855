/*
 * Shows one front-page image card, with an optional title, that opens a navigation path when
 * tapped. attached reads the label, image URL and style from the module configuration, inflates
 * the matching layout on the main thread and starts a download through Core.httpCore. The download
 * callback records the local file path and then, whether the download finished or failed, marks
 * the module ready once and tells the container it needs display. shown and hidden raise or lower
 * the priority of a download still running, and shown draws the downloaded file with Glide. Sizes
 * follow the configured image aspect ratio plus the measured title height.
 */
package com.velrotor.hybrid.module.frontpage

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.DrawableImageViewTarget
import com.bumptech.glide.request.target.Target.SIZE_ORIGINAL
import com.bumptech.glide.request.transition.Transition
import com.velrotor.core.ApplicationCoreModuleContainerUXInterface
import com.velrotor.core.Core
import com.velrotor.core.HttpCore
import com.velrotor.core.ModuleSize
import com.velrotor.hybrid.Module
import com.velrotor.hybrid.R
import com.velrotor.hybrid.ScreenUtility
import java.io.File

class FrontpageItemModule(
    container: ApplicationCoreModuleContainerUXInterface,
    moduleId: String,
    context: Context,
    lifecycle: Lifecycle?
) : Module(container, moduleId, context, lifecycle) {
    /**
     * Local path of the downloaded image, set only when the download ends with DONE; it stays null
     * after a failure, so shown then draws nothing.
     */
    private var imagePath: String? = null
    private lateinit var imageView: ImageView
    /**
     * Handle of the running download; finalizeAttached clears it, so later priority changes and
     * cancelling reach only a download that has not finished.
     */
    private var request: HttpCore.Request? = null
    private var textView: TextView? = null

    override fun attached() {
        val title = module.getPropertyString("label", "")
        val imageUrl = module.getPropertyString("image.url", "")
        val target = module.getPropertyString("image.target", "")

        // Without a URL the module starts no download, so it never becomes ready or asks the
        // container for display.
        if (imageUrl == "") {
            Core.errorLog("FrontpageItemModule called without any URL configured: $module")
            return
        }

        // View setup is posted to the main looper, so inflation, the title and the click listener
        // happen after attached returns, while the download has already been started below.
        Handler(Looper.getMainLooper()).post {
            // A missing or unknown style falls back to the default frontpage_item layout.
            val layout = when (module.getPropertyStringOrNull("style")) {
                "card_title_bottom" -> R.layout.frontpage_item_title_bottom
                "card_title_top" -> R.layout.frontpage_item_title_top
                "card_only" -> R.layout.frontpage_item_card_only
                "cardless" -> R.layout.frontpage_item_title_cardless
                else -> R.layout.frontpage_item
            }

            inflate(context, layout, this)

            // textView stays null for an empty label, which makes both size methods add no title
            // height.
            if (title != "") {
                textView = findViewById<TextView>(R.id.frontpage_title)?.apply {
                    text = title
                }
            }

            imageView = findViewById(R.id.frontpage_image)!!

            // A tap anywhere on the module navigates to the configured path; when no path is set,
            // no listener is installed.
            module.getPropertyStringOrNull("image.navigationPath")?.let { target ->
                setOnClickListener { Core.applicationCore.navigateTo(target) }
            }
        }

        // The callback can run several times with different statuses: PENDING raises the priority,
        // while FAILED and DONE both end in finalizeAttached, so a failed image still lets the
        // module become ready.
        request = Core.httpCore.loadDataURL(imageUrl, target) { status: HttpCore.Request.Status, request: HttpCore.Request ->
            if (status == HttpCore.Request.Status.PENDING) {
                request.priority = HttpCore.Priority.HIGH
            }
            if (status == HttpCore.Request.Status.FAILED) {
                finalizeAttached()
            }
            if (status == HttpCore.Request.Status.DONE) {
                imagePath = request.destinationPath
                finalizeAttached()
            }
        }
    }

    private fun displayImage() {
        Handler(Looper.getMainLooper()).post {
            val imageTarget = object : DrawableImageViewTarget(imageView) {
                // Raise image elevation so the image casts a shadow
                override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                    super.onResourceReady(resource, transition)
                    imageView.elevation = 4f
                }
            }
            // The file is decoded at its original pixel size instead of being scaled down to the
            // view's size.
            Glide.with(context)
                .load(File(Core.platform.absolutePath(imagePath!!)))
                .apply(
                    RequestOptions()
                        .override(SIZE_ORIGINAL, SIZE_ORIGINAL)
                        .priority(Priority.HIGH)
                )
                .into(imageTarget)
        }
    }

    /**
     * The isReady guard means moduleNeedsDisplay reaches the container at most once, even if this
     * runs again.
     */
    private fun finalizeAttached() {
        request = null
        if (!isReady) {
            isReady = true
            container.moduleNeedsDisplay(moduleId)
        }
    }

    override fun moduleWidth(): Int = module.getPropertyInt("image.width", 300)

    /**
     * Scales the configured image height to the given width with integer math and adds the title
     * height converted by pxToDp; with the defaults 400 and 300, width 600 gives 600*400/300 = 800
     * before the title.
     */
    override fun heightForWidth(width: Int): ModuleSize {
        val height = module.getPropertyInt("image.height", 400)
        val imageWidth = module.getPropertyInt("image.width", 300)
        // Add height of the text title
        val titleHeight: Int = textView?.let {
            it.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED)
            return@let it.measuredHeight
        } ?: 0
        val newHeight = ( width * height / imageWidth) + ScreenUtility.pxToDp(titleHeight)
        return setLayoutSize(ModuleSize(width, newHeight))
    }

    /**
     * Takes the title height off first, then scales by the image ratio: height 800 with no title
     * and the defaults gives (800-0)*300/400 = 600.
     */
    override fun widthForHeight(height: Int): ModuleSize {
        val h = module.getPropertyInt("image.height", 400)
        val w = module.getPropertyInt("image.width", 300)
        // Add height of the text title
        val titleHeight: Int = textView?.let {
            it.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED)
            return@let it.measuredHeight
        } ?: 0
        return setLayoutSize(ModuleSize(((height - ScreenUtility.pxToDp(
            titleHeight
        )) * w / h), height))
    }

    /**
     * Becoming visible moves a running download to HIGH priority, and an image that is already
     * downloaded is drawn again.
     */
    override fun shown() {
        request?.priority = HttpCore.Priority.HIGH
        if (imagePath != null) {
            displayImage()
        }
    }

    override fun hidden() {
        request?.priority = HttpCore.Priority.LOW
    }

    /**
     * Cancels the download only while it is still running, because request is null after it has
     * finished or failed.
     */
    override fun detachModuleConfiguration() {
        super.detachModuleConfiguration()
        request?.cancelRequest()
    }

    companion object {
        const val MODULE_TYPE: String = "FrontPageItem"
    }
}
