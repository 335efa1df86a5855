/*
 * Shows a consent dialog with a title, body text, two action buttons, an info button, a vertical
 * list of consent groups and a horizontal list of links, all filled from module data. attached()
 * parses the groups and sets the checked state of enabled ones from per-group global preferences.
 * It then sorts the groups by priority, hands them to the groups adapter, and fills the links
 * list. Both buttons and the "allowSelected"/"allowAll" paths end in saveConsentsAndFinish. That
 * method writes one map from group identifier to checked flag under ConsentPreferenceKey.
 * applyTheme styles the texts, buttons and both adapters.
 */
package com.velrotor.hybrid.module.consent

import android.content.Context
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velrotor.core.ApplicationCoreModuleContainerUXInterface
import com.velrotor.core.ConsentGroupItem
import com.velrotor.core.ConsentLinkItem
import com.velrotor.core.Core
import com.velrotor.core.util.ThemeColor
import com.velrotor.core.util.ThemeFont
import com.velrotor.hybrid.Module
import com.velrotor.hybrid.R
import com.velrotor.hybrid.ScreenUtility
import com.velrotor.hybrid.applyBackgroundTheme
import com.velrotor.hybrid.applyColorFilterTheme
import com.velrotor.hybrid.applyFontTheme

class ConsentModule(
    container: ApplicationCoreModuleContainerUXInterface,
    moduleId: String,
    context: Context,
    lifecycle: Lifecycle?
) : Module(container, moduleId, context, lifecycle) {

    class ItemSpacingDecoration(private val spacingInPixels: Int) : RecyclerView.ItemDecoration() {
        /**
         * Adds bottom spacing to every item except the last, so with three items only positions 0
         * and 1 get the gap.
         */
        override fun getItemOffsets(outRect: Rect, view: View,
                                    parent: RecyclerView, state: RecyclerView.State) {
            // No spacing after the last item
            if (parent.getChildAdapterPosition(view) != parent.adapter!!.itemCount- 1) {
                outRect.bottom = spacingInPixels
            }
        }
    }

    private val recyclerViewAdapter = ConsentGroupsAdapter(context)
    private val consentLinkRecyclerAdapter = ConsentLinksAdapter(context)
    /**
     * Inflates the layout into this module view, and every view field below is looked up in it.
     */
    private val moduleView: View = inflate(context, R.layout.consent_module_layout, this)

    private val dialogTitle: TextView = moduleView.findViewById(R.id.title_of_dialog)!!
    private val consentBody: TextView = moduleView.findViewById(R.id.tracking_consent_body_text)!!
    private val selectedButton: Button = moduleView.findViewById(R.id.selected_button)!!
    private val allButton: Button = moduleView.findViewById(R.id.all_button)!!
    private val infoButton: ImageButton = moduleView.findViewById(R.id.consent_info_button)!!
    private val consentGroupsRecyclerView: RecyclerView = moduleView.findViewById(R.id.options_recycler_view)!!
    private val consentLinksRecyclerView: RecyclerView = moduleView.findViewById(R.id.consent_links_recycler_view)!!

    /**
     * Holds the parsed groups; setupRecyclerView replaces it with a priority-sorted copy, and
     * saveConsentsAndFinish reads the checked flags from it.
     */
    private var consentGroups: List<ConsentGroupItem> = listOf()

    /**
     * Returns the keys of every theme color and font this module reads in applyTheme and its
     * adapters.
     */
    override fun themeProperties(): List<String> {
        return listOf(
            ThemeColor.BRAND_PRIMARY, ThemeFont.MENU_H2,
            ThemeColor.CONTENT_ELEMENT, ThemeFont.MENU_BODY,
            ThemeColor.CONTENT_SECONDARY,
            ThemeColor.BRAND_SECONDARY, ThemeFont.BUTTON_MEDIUM, ThemeColor.CONTENT_ELEMENT_ACCENT,
            ThemeColor.BRAND_TERTIARY, ThemeColor.BRAND_ACCENT,
            ThemeFont.MENU_ITEM, ThemeFont.MENU_DETAIL,
            ThemeColor.CONTENT_ELEMENT_INACTIVE,
            ThemeColor.BRAND_QUATERNARY
        ).map {
            it.key
        }
    }

    override fun attached() {
        val consentGroupsModuleFields = module.getList("ConsentGroups")
        // Groups are parsed only while the list is empty, so a later attach keeps the checked
        // states already held in memory; an empty parse result is retried on the next attach.
        if (consentGroups.isEmpty()) {
            consentGroups = consentGroupsModuleFields?.mapNotNull {
                // Each entry must be a LinkedHashMap or the cast throws; entries that
                // consentGroupOrNull rejects are dropped.
                ConsentGroupItem.consentGroupOrNull(it as LinkedHashMap<*, *>)
            }.orEmpty()
        }
        val titleText = module.getPropertyString("PrivacySettingsText")
        val bodyText = module.getPropertyString("ConsentBodyText")

        // Text updates are posted to the main looper, so they run after attached() returns.
        Handler(Looper.getMainLooper()).post {
            dialogTitle.text = titleText
            consentBody.text = bodyText
        }

        setupRecyclerView()
        setupButtons()
        setupConsentLinksRecyclerView()

        super.attached()
    }

    private fun setupRecyclerView() {
        consentGroupsRecyclerView.adapter = recyclerViewAdapter
        // Guards repeated attaches, since each added decoration would stack another 12 dp gap.
        if (consentGroupsRecyclerView.itemDecorationCount == 0) {
            consentGroupsRecyclerView.addItemDecoration(ItemSpacingDecoration(ScreenUtility.dpToPx(12)))
        }
        consentGroupsRecyclerView.layoutManager = LinearLayoutManager(context)
        consentGroups.forEach {
            if (it.enabled) {
                // Only enabled groups are refreshed, from the key
                // "ConsentPreferences.<groupIdentifier>"; a missing or non-true value gives false,
                // and disabled groups keep their parsed state.
                it.checked = Core.applicationCore.readGlobalPreference("$ConsentPreferenceKey.${it.groupIdentifier}") as Boolean? == true
            }
        }
        // sortedBy is stable, so groups with equal priority keep their data order.
        consentGroups = consentGroups.sortedBy { it.groupPriority }
        recyclerViewAdapter.setItems(consentGroups)
    }

    private fun setupButtons() {
        selectedButton.setOnClickListener {
            saveConsentsAndFinish()
        }

        allButton.setOnClickListener {
            allowAll()
        }

        infoButton.setOnClickListener {
            // Open info
            openInfoPanel()
        }
    }

    private fun setupConsentLinksRecyclerView() {
        // reverseLayout plus the reversed list below cancel out, so links read in data order while
        // being laid out from the end edge.
        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, true)
        consentLinksRecyclerView.adapter = consentLinkRecyclerAdapter
        consentLinksRecyclerView.layoutManager = layoutManager

        // If "ConsentLinks" is absent or not a list, nothing is set and the adapter keeps its
        // previous items.
        val consentLinks = module.getList("ConsentLinks") as? List<LinkedHashMap<*, *>>?
        consentLinks?.mapNotNull { ConsentLinkItem.consentLinkOrNull(it) }?.let {
            consentLinkRecyclerAdapter.setItems(it.asReversed())
        }
    }

    /**
     * Forces both the bound row views and the adapter's item models to checked, so the screen and
     * the saved values agree before saving.
     */
    private fun allowAll() {
        recyclerViewAdapter.views.forEach {
            it.forceTrue()
        }
        recyclerViewAdapter.items.forEach {
            it.checked = true
        }
        saveConsentsAndFinish()
    }

    /**
     * A duplicate groupIdentifier keeps only the last group's flag in the map.
     */
    private fun saveConsentsAndFinish() {
        val consents = consentGroups.associate {
            it.groupIdentifier to it.checked
        }
        Core.applicationCore.writeGlobalPreference(ConsentPreferenceKey, consents)
    }

    /**
     * Hands the path from the "InfoPanelPath" property to the application's global navigation.
     */
    private fun openInfoPanel() {
        val localPath = module.getPropertyString("InfoPanelPath")
        Core.applicationCore.navigateTo(localPath)
    }

    /**
     * Any other path is ignored.
     */
    override fun navigateTo(localPath: String) {
        if (localPath == "allowSelected") {
            saveConsentsAndFinish()
        } else if (localPath == "allowAll") {
            allowAll()
        }
    }

    override fun applyTheme() {
        super.applyTheme()

        dialogTitle.applyFontTheme(module.getThemeFont(ThemeFont.MENU_H2, ThemeColor.CONTENT_ELEMENT))
        consentBody.applyFontTheme(module.getThemeFont(ThemeFont.MENU_BODY, ThemeColor.CONTENT_SECONDARY))

        infoButton.applyColorFilterTheme(module.getThemeColor(ThemeColor.CONTENT_ELEMENT))

        val backgroundColorTheme = module.getThemeColor(ThemeColor.BRAND_PRIMARY)
        selectedButton.applyBackgroundTheme(backgroundColorTheme)
        allButton.applyBackgroundTheme(backgroundColorTheme)

        val fontThemes = module.getThemeFont(ThemeFont.BUTTON_MEDIUM, ThemeColor.CONTENT_ELEMENT_ACCENT)
        allButton.applyFontTheme(fontThemes)
        selectedButton.applyFontTheme(fontThemes)

        // Row styling for the group states comes from the "consentGroupThemeStates" map, not from
        // the theme keys.
        val states = module.getMap("consentGroupThemeStates")
        recyclerViewAdapter.applyTheme(ConsentGroupItemStates(states))
        consentLinkRecyclerAdapter.applyTheme(module.getThemeColor(ThemeColor.BRAND_PRIMARY))
    }

    companion object {
        /**
         * Key under which the whole consent map is written, and the prefix for the per-group keys
         * read in setupRecyclerView.
         */
        const val ConsentPreferenceKey = "ConsentPreferences"
    }
}
