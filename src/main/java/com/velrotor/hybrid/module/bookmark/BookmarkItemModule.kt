/*
 * Shows one bookmarked content entry as a list row, with a header, details, an optional image, a
 * premium label and remove and context-menu buttons. attached() reads the content key and type
 * from the module configuration and splits the key into a key part and a context part. It then
 * asks the bookmark core for the content, and views are filled only inside that callback. Tapping
 * the row opens an article viewer, and the remove and confirm-delete buttons navigate to bookmark
 * links built from the split key, context and type. The theme keys declared as fields are reported
 * by themeProperties and looked up in applyTheme.
 */
package com.velrotor.hybrid.module.bookmark

import android.content.Context
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Lifecycle
import com.google.android.material.imageview.ShapeableImageView
import com.velrotor.core.ApplicationCoreModuleContainerUXInterface
import com.velrotor.core.BookmarkCore
import com.velrotor.core.BookmarkableContent
import com.velrotor.core.ConfigurationAccessor
import com.velrotor.core.Core
import com.velrotor.core.HttpCore
import com.velrotor.core.Navigation
import com.velrotor.core.NavigationHelper
import com.velrotor.hybrid.Module
import com.velrotor.hybrid.NativeMapper
import com.velrotor.hybrid.R
import com.velrotor.hybrid.applyBackgroundTheme
import com.velrotor.hybrid.applyDrawableColorTheme
import com.velrotor.hybrid.applyFontTheme
import com.velrotor.hybrid.ui.ImageHelper
import kotlinx.coroutines.CoroutineScope

class BookmarkItemModule(container: ApplicationCoreModuleContainerUXInterface, moduleId: String, context: Context, lifecycle: Lifecycle) :
    Module(container, moduleId, context, lifecycle) {
    /**
     * Holds the request returned by ImageHelper.loadIntoView in setupImage, and stays null when no
     * image is loaded.
     */
    private var request: HttpCore.Request? = null

    // Content layout views
    private val moduleView = FrameLayout.inflate(context, R.layout.bookmark_list_item, this)
    private val contentLayout: ConstraintLayout = moduleView.findViewById(R.id.bookmark_layout)!!
    private val deleteLayout: ConstraintLayout = moduleView.findViewById(R.id.bookmark_confirm_remove_layout)!!
    private val headerTextView: TextView = moduleView.findViewById(R.id.bookmark_header)!!
    private val detailsTextView: TextView = moduleView.findViewById(R.id.bookmark_details)!!
    private val imageFrame: ConstraintLayout = moduleView.findViewById(R.id.bookmark_image_frame)!!
    private val imageView: ShapeableImageView = moduleView.findViewById(R.id.bookmark_image)!!
    private val premiumLabelView: TextView = moduleView.findViewById(R.id.bookmark_premium_label)!!
    private val removeButton: ImageButton = moduleView.findViewById(R.id.bookmark_remove_button)!!
    private val contextButton: ImageButton = moduleView.findViewById(R.id.bookmark_context_menu_button)!!

    // Content button layout views
    private val cancelDeleteButton: ImageButton = moduleView.findViewById(R.id.bookmark_cancel_delete_button)!!
    private val confirmDeleteButton: Button = moduleView.findViewById(R.id.bookmark_confirm_delete_button)!!

    // Variables
    private var confirmationClick = false
    /**
     * These are assigned in attached(), and contextNavigation only inside the bookmark callback,
     * so reading it before content arrives throws UninitializedPropertyAccessException.
     */
    private lateinit var contentKey: String
    private lateinit var contentContext: String
    private lateinit var contentType: String
    private lateinit var contextNavigation: Navigation

    private var imageSource: String? = null

    /**
     * The true default is overwritten from the bookmark before setupPremiumLabel reads it.
     */
    private var isPremium = true

    private var deleteDelayJob: CoroutineScope? = null

    // Basic theme configuration
    private val headerFont = "menu_h2"
    private val headerColor = "content_header_color"

    private val detailsFont = "module_content_details"
    private val detailsColor = "content_color_secondary"

    private val defaultIconColor = "content_element_color"

    private val deleteLayoutBackgroundColor = "error_color_secondary"
    private val deleteButtonBackgroundColor = "error_color_primary"
    private val deleteTextFont = "button_medium"
    private val deleteTextColor = "content_element_accent_color"

    /**
     * Each key used in applyTheme appears here.
     */
    override fun themeProperties(): List<String> {
        return listOf(
            headerFont, headerColor,
            detailsFont, detailsColor,
            defaultIconColor,
            deleteLayoutBackgroundColor,
            deleteButtonBackgroundColor,
            deleteTextFont,
            deleteTextColor
        )
    }

    override fun attached() {
        // Set bookmark properties and details
        val rawContentKey = (module as ConfigurationAccessor).getPropertyString("contentKey")
        // Index 0 of the result is the key and index 1 is the context, so a result with fewer than
        // two entries throws here.
        val keyAndContext = Core.bookmarkCore.keyAndContextFromConfig(rawContentKey)
        contentKey = keyAndContext[0]
        contentContext = keyAndContext[1]

        contentType = (module as ConfigurationAccessor).getPropertyString("contentType")

        // Find and setup bookmark data
        Core.bookmarkCore.getContentForKeyAndType(rawContentKey, contentType) { bookmark ->
            if (bookmark == null) return@getContentForKeyAndType

            // Set content info
            imageSource = bookmark.mainImageUrl
            isPremium = bookmark.premium
            // The destination list is always empty, so setupContextMenuButton hides the context
            // button in every case.
            contextNavigation = Navigation(listOf<Navigation.Destination>())

            // Setup elements
            setupTitle(bookmark)
            setupPremiumLabel()
            setupContextMenuButton()
            setupRemoveButton()
            setOnModuleClick()

            // A null or empty URL hides the frame, and setupImage can still hide it if ImageHelper
            // produces a blank URL.
            if (imageSource.isNullOrEmpty()) {
                imageFrame.visibility = ConstraintLayout.GONE
            } else {
                imageFrame.visibility = ConstraintLayout.VISIBLE
                setupImage(imageSource!!)
            }

            // The base attach runs only after every view has been filled from the bookmark.
            super.attached()
        }
    }

    override fun applyTheme() {
        super.applyTheme()

        // Regular view
        headerTextView.applyFontTheme(module.getThemeFont(headerFont, headerColor))
        detailsTextView.applyFontTheme(module.getThemeFont(detailsFont, detailsColor))
        val iconColor = module.getThemeColor(defaultIconColor)
        contextButton.applyDrawableColorTheme(iconColor)
        removeButton.applyDrawableColorTheme(iconColor)

        // Theme delete button
        val confirmationButtonBackgroundColor = module.getThemeColor(deleteButtonBackgroundColor)
        confirmDeleteButton.applyBackgroundTheme(confirmationButtonBackgroundColor)
        confirmDeleteButton.applyFontTheme(module.getThemeFont(deleteTextFont, deleteTextColor))

        // Entries of compoundDrawables can be null, so each present icon is tinted with the same
        // color as the button text.
        confirmDeleteButton.compoundDrawables.forEach {
            it?.setTint(NativeMapper.getColor(module.getThemeColor(deleteTextColor)))
        }
    }

    private fun setupTitle(bookmark: BookmarkableContent) {
        // With a blank title, the first detail becomes the header, or null if there are no
        // details, and the details line is hidden.
        if (bookmark.title.isBlank()) {
            headerTextView.text = bookmark.bookmarkDetails.firstOrNull()
            // INVISIBLE keeps the view's space in the layout, whereas GONE would collapse it.
            detailsTextView.visibility = TextView.INVISIBLE
        } else {
            headerTextView.text = bookmark.title
            setupDetails(bookmark.bookmarkDetails)
        }
    }

    private fun setupDetails(details: List<String>) {
        if (details.isEmpty()) {
            detailsTextView.visibility = TextView.INVISIBLE
        } else {
            detailsTextView.visibility = TextView.VISIBLE
            // For example, the details ["Sports", "5 min"] are shown as "Sports • 5 min".
            detailsTextView.text = details.joinToString(" • ")
        }
    }

    private fun setupPremiumLabel() {
        if (isPremium) premiumLabelView.visibility = TextView.VISIBLE else premiumLabelView.visibility = TextView.GONE
    }

    private fun setupContextMenuButton() {
        if (contextNavigation.destinations.size == 0) {
            contextButton.visibility = TextView.GONE
        } else {
            contextButton.visibility = TextView.VISIBLE
            contextButton.setOnClickListener {
                // This builds a relative path, so a moduleId of "b1" navigates to ".b1.context".
                Core.applicationCore.navigateTo(".$moduleId.context")
            }
        }
    }

    private fun setupRemoveButton() {
        removeButton.setOnClickListener {
            confirmationClick = true
            // The remove button passes true as the last argument, whereas the confirm button in
            // initiateDelete passes false.
            Core.applicationCore.navigateTo(
                BookmarkCore.bookmarkNavigationLink(
                    contentKey,
                    contentContext,
                    contentType,
                    true
                )
            )
        }
    }

    /**
     * The delete layout replaces the content, and making the content INVISIBLE rather than GONE
     * keeps the row's height. Each call sets the listeners again, replacing the earlier ones.
     */
    private fun initiateDelete() {
        deleteLayout.visibility = ConstraintLayout.VISIBLE
        contentLayout.visibility = ConstraintLayout.INVISIBLE

        // Set the button onClick listeners
        cancelDeleteButton.setOnClickListener {
            cancelDelete()
        }
        confirmDeleteButton.setOnClickListener {
            confirmationClick = true
            Core.applicationCore.navigateTo(
                BookmarkCore.bookmarkNavigationLink(
                    contentKey,
                    contentContext,
                    contentType,
                    false
                )
            )
        }
    }

    /**
     * This reverses initiateDelete and clears the flag set by the confirm or remove click.
     */
    private fun cancelDelete() {
        deleteLayout.visibility = ConstraintLayout.GONE
        contentLayout.visibility = ConstraintLayout.VISIBLE

        confirmationClick = false
    }

    private fun setOnModuleClick() {
        contentLayout.setOnClickListener {
            openContent()
        }
    }

    private fun openContent() {
        // The cast checks only that the value is a List, and the element type is not verified at
        // this point.
        val contentList = module.getList("contentKeys") as List<String>

        // With no content list, the viewer opens this single key. Otherwise every listed entry is
        // reduced to its key part, and this item's key is passed as the one to show.
        val navigationPath: String = if (contentList.isEmpty()) {
            val key = contentKey
            NavigationHelper.buildViewerArticle(key)
        } else {
            val contentKeys = contentList.map { Core.bookmarkCore.keyAndContextFromConfig(it)[0] }
            NavigationHelper.buildViewerArticle(contentKeys, contentKey)
        }
        Core.applicationCore.navigateTo(navigationPath)
    }

    private fun setupImage(source: String) {
        val imageHelper = ImageHelper(source)
        if (imageHelper.imageUrl.isBlank()) {
            // This hides the image view's parent, which is cast to ConstraintLayout, instead of
            // the image view itself.
            imageView.parent.let { (it as ConstraintLayout).visibility = ConstraintLayout.GONE }
        } else {
            imageView.visibility = ConstraintLayout.VISIBLE
            request = imageHelper.loadIntoView(imageView)
        }
    }

    /**
     * The Module base class is given a fixed default height of 96.
     */
    override fun defaultHeight(): Int {
        return 96
    }
}
