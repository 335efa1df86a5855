/*
 * Shows one article as a teaser card. Attachment waits for the ArticleKey property and looks up
 * the article. It then writes bookmark, context-menu and e-paper button configurations into this
 * module's own configuration, and only after that runs the base attach. The first setLayoutSize
 * call inflates a layout chosen by ViewContext, by image presence and by height, and fills the
 * title, body, labels, image and card action list. onLayout then trims line counts to the space
 * measured. The image request is kept so its priority follows visibility and it is cancelled on
 * detach.
 */
package com.velrotor.hybrid.module.article

import com.velrotor.hybrid.module.consent.ConsentModule.ItemSpacingDecoration
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView

import com.velrotor.core.ApplicationCoreModuleContainerUXInterface
import com.velrotor.core.ConfigurationHelper
import com.velrotor.core.Core
import com.velrotor.core.HttpCore
import com.velrotor.core.ModuleSize
import com.velrotor.core.Navigation
import com.velrotor.core.NavigationHelper
import com.velrotor.core.ParameterStringHelper
import com.velrotor.core.db.ArticleContent
import com.velrotor.core.util.ThemeColor
import com.velrotor.core.util.ThemeFont
import com.velrotor.hybrid.Module
import com.velrotor.hybrid.R
import com.velrotor.hybrid.ScreenUtility
import com.velrotor.hybrid.applyBackgroundTheme
import com.velrotor.hybrid.applyFontTheme
import com.velrotor.hybrid.ui.ImageHelper
import com.velrotor.hybrid.ui.WrapViewInConfiguration
import com.velrotor.hybrid.NativeMapper

class ArticleModule(container: ApplicationCoreModuleContainerUXInterface, moduleId: String, context: Context, lifecycle: Lifecycle?) : Module(container, moduleId, context, lifecycle) {

    /**
     * Theme keys passed to module.getThemeFont and getThemeColor in applyTheme. The same keys are
     * listed in themeProperties.
     */
    private val brandColor = "brandColor_primary"
    private lateinit var articleKey: String
    private lateinit var article: ArticleContent
    /**
     * Makes inflation happen once, on the first setLayoutSize call. Later size changes never pick
     * a different layout.
     */
    private var didInflate = false

    /**
     * Assigned only in inflateViewForArticle. applyTheme, setupCardOptions and setOnModuleClick
     * read it, so they throw on this lateinit if they run before the first setLayoutSize.
     */
    private lateinit var moduleView: View
    private val categoriesFont =  "module_content_h4"
    private val moduleBackgroundColor = "module_background_color"
    private val bodyFont = "module_content_body"
    private val bodyColor = "content_color_tertiary"
    private val detailsFont = "module_content_details"
    private val detailsColor = "content_color_tertiary"
    private lateinit var viewType: String
    /**
     * Stays null until setupArticleImage starts a load. It stays null for text-only layouts, and
     * then shown, hidden and detach do nothing with it.
     */
    private var request: HttpCore.Request? = null

    companion object {
        const val MODULE_TYPE = "Article"
    }

    /**
     * super.attached is not called here. It is deferred until the article is found and its
     * navigation is written. viewType is read now because inflateViewForArticle needs it later.
     */
    override fun attached() {
        viewType = module.getPropertyString("ViewContext")
        subscribeToProperty("ArticleKey", this::setArticleKey)
    }

    /**
     * Returns silently if ArticleKey is absent. Each notification for the subscribed property
     * repeats the lookup and rewrites the navigation configuration.
     */
    fun setArticleKey(properties: List<String>, configuration: ConfigurationHelper) {
        val key = configuration.getPropertyString("ArticleKey") ?: return
        articleKey = key

        Core.articleCore.lookupArticleByKey(articleKey) {
            // If no article is found, only an error is logged and super.attached never runs for
            // this module.
            if (it == null) {
                Core.errorLog("ArticleModule $moduleId missing article for: $articleKey")
                return@lookupArticleByKey
            }
            article = it
            // createArticleNavigation calls this lambda only from the completion callback of
            // updateConfigurationAtId. So the base attach runs after the navigation map is stored.
            createArticleNavigation { super.attached() }
        }
    }

    /**
     * bodyColor and detailsColor hold the same key string, so that key appears twice in this list.
     */
    override fun themeProperties(): List<String> {
        return listOf(
            brandColor,
            categoriesFont,
            moduleBackgroundColor,
            ThemeFont.MODULE_CONTENT_H3.key,
            ThemeColor.CONTENT_HEADER.key,
            ThemeFont.MODULE_CONTENT_DETAILS.key,
            bodyFont,
            bodyColor,
            detailsFont,
            detailsColor
        )
    }

    /**
     * Uses views from the inflated card and content layouts. Every lookup uses !!, so this needs
     * inflateViewForArticle to have run.
     */
    override fun applyTheme() {
        super.applyTheme()

        // Premium label
        val premiumLabel: TextView = moduleView.findViewById(R.id.article_teaser_premium_label)!!

        // Category label
        val categoryLabel: TextView = moduleView.findViewById(R.id.article_teaser_category)!!
        // The category font takes brandColor as its colour key. The category text is therefore
        // drawn in the same colour that the premium label uses as its background.
        val categoryFontTheme = module.getThemeFont(categoriesFont, brandColor)
        categoryLabel.applyFontTheme(categoryFontTheme)
        val primaryColorTheme = module.getThemeColor(brandColor)
        premiumLabel.applyBackgroundTheme(primaryColorTheme)

        // Background
        val cardBackgroundColorTheme = module.getThemeColor(ThemeColor.CARD_BACKGROUND)
        moduleView.findViewById<ConstraintLayout>(R.id.article_teaser_content)!!.applyBackgroundTheme(cardBackgroundColorTheme)

        // Title label
        val titleFontTheme = module.getThemeFont(
            ThemeFont.MODULE_CONTENT_H3,
            ThemeColor.CONTENT_HEADER
        )

        val titleLabel: TextView = findViewById(R.id.article_teaser_title)!!
        titleLabel.applyFontTheme(titleFontTheme)

        // Body label
        val bodyFontTheme = module.getThemeFont(bodyFont, bodyColor)
        val bodyLabel: TextView = findViewById(R.id.article_teaser_body)!!
        bodyLabel.applyFontTheme(bodyFontTheme)

        // Details label
        val detailsFontTheme = module.getThemeFont(detailsFont, detailsColor)
        val detailsLabel: TextView = findViewById(R.id.article_teaser_details)!!
        detailsLabel.applyFontTheme(detailsFontTheme)

        // The property is a percentage. The default 100 gives 1.0, fully opaque, and 35 gives
        // 0.35. toFloat runs before the division, so values are not rounded to 0 or 1.
        val alpha = module.getPropertyInt("alpha", 100).toFloat() / 100
        setAlpha(alpha)
    }

    /**
     * Builds four button configurations from templates and stores them under this module's id.
     * hasNavigation runs once the store completes.
     */
    private fun createArticleNavigation(hasNavigation: () -> Unit) {
        // Defaults to "EPaper". Both the bookmark key context and its observable path use this
        // value.
        val context = module.getPropertyString("ContentContext", "EPaper")

        val bookmarkButton = Core.applicationCore.configurationFromTemplateAsMap(
            "BookmarkButton", mapOf(
                "key" to article.key,
                "bookmarkType" to "Article",
                "context" to context,
                "observePath" to Core.bookmarkCore.observablePathForBookmark(article.key, context)
            )
        )

        // The title passes through doubleQuotedIfNecessary before it is embedded in the
        // presentActions parameter string.
        val actionButton = Core.applicationCore.configurationFromTemplateAsMap(
            "ArticleContextButton",
            mapOf("target" to "Application:presentActions(moduleId=$moduleId,title=${ParameterStringHelper.doubleQuotedIfNecessary(article.title)},hasCloseOption=true)",
                    "text" to "Open Context Menu",
                    "icon" to "more")
        )

        val articleButton = Core.applicationCore.configurationFromTemplateAsMap(
            "ArticleContextButton",
            mapOf("target" to NavigationHelper.buildViewerArticle(articleKey),
                "text" to "Read Article",
                "icon" to "action_open_xml")
        )

        // Null when the article has no publication key. contextOptions then carries a null entry
        // in place of the e-paper button.
        val epaperButton = article.publicationKey()?.let {
            Core.applicationCore.configurationFromTemplateAsMap(
                "ArticleContextButton",
                mapOf("target" to NavigationHelper.buildViewerSpread(it,article.spreadPage.toString()),
                        "text" to "Open in E-Paper",
                        "icon" to "action_open_spreadview")
            )
        }

        val isSimple = module.getPropertyBoolean("isSimple", false)
        // With isSimple, the card shows only the bookmark button and drops the context-menu
        // button.
        val cardActions = if (isSimple) listOf(bookmarkButton) else listOf(bookmarkButton, actionButton)
        val contextOptions = listOf(bookmarkButton, articleButton, epaperButton)
        // setupCardOptions reads this back. ExtendedActionsModule.Navigation decides whether the
        // action list is shown, and CardNavigation supplies its items.
        val navigation = mapOf(
            "ExtendedActionsModule" to mapOf(
                "ModuleType" to "ContextOptions",
                "Navigation" to contextOptions,
            ),
            "CardNavigation" to cardActions
        )

        Core.configurationCore.updateConfigurationAtId(moduleId, navigation) { hasNavigation() }
    }

    override fun onLayout(
        changed: Boolean,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
    ) {
        super.onLayout(changed, left, top, right, bottom)

        // Runs only when bounds change. The number of lines that fit is the inner height divided
        // by lineHeight, using integer division.
        if (changed) {
            findViewById<TextView>(R.id.article_teaser_body)?.apply {
                val h = measuredHeight - paddingTop - paddingBottom
                val max = h / lineHeight
                // Example: measured 100, padding 10 and 10, lineHeight 20 gives 80/20 = 4 lines,
                // shown. Measured 50 gives 30/20 = 1, so the body is hidden. Two or fewer lines
                // always hides it.
                if (max <= 2) {
                    visibility = View.GONE
                } else {
                    maxLines = max
                    visibility = View.VISIBLE
                }
            }

            findViewById<TextView>(R.id.article_teaser_title)?.apply {
                val h = measuredHeight - paddingTop - paddingBottom
                // The title has no minimum. An inner height smaller than one line gives maxLines
                // 0.
                maxLines = h / lineHeight
            }
        }
    }

    /**
     * A WRAP_CONTENT height passes through and a positive fixed height is used as is. Otherwise
     * the height is 4/5 of the width with integer division, so width 400 gives 320 and 401 also
     * gives 320.
     */
    override fun heightForWidth(width: Int): ModuleSize {
        return if (moduleHeight() == ViewGroup.LayoutParams.WRAP_CONTENT) {
            ModuleSize(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        } else if (moduleHeight() > 0) {
            ModuleSize(width, moduleHeight())
        } else {
            ModuleSize(width, width * 4 / 5)
        }
    }

    override fun widthForHeight(height: Int): ModuleSize {
        // Inverse ratio: height 320 gives width 400. Integer division means 321 also gives 401 and
        // not 401.25.
        return ModuleSize(height * 5 / 4, height)
    }

    override fun setLayoutSize(size: ModuleSize): ModuleSize {
        if (!didInflate) {
            didInflate = true
            inflateViewForArticle(size)
        }

        // An unchanged size returns early without calling the base class again.
        if (layoutSize() == size) {
            return size
        }

        return super.setLayoutSize(ModuleSize(size.width, size.height))
    }

    private fun inflateViewForArticle(size: ModuleSize) {
        // Only "Live" gets the list background. "Kiosk" and every other value, including an empty
        // one, get the card background.
        val instantiate = when (viewType) {
            "Live" -> R.layout.article_teaser_background_list
            "Kiosk" -> R.layout.article_teaser_background_card
            else -> R.layout.article_teaser_background_card
        }

        moduleView = View.inflate(context, instantiate, this)
        val contentParent = moduleView.findViewById<FrameLayout>(R.id.article_teaser_content_holder)

        if (!article.mainImage?.url.isNullOrBlank()) {
            // An image URL together with a height above 300 chooses the landscape content layout,
            // and an image URL with a lower height chooses portrait. A blank or missing URL
            // chooses text-only, which may lack the image view that setupArticleImage looks for.
            if (size.height > 300) {
                View.inflate(context, R.layout.article_teaser_content_landscape, contentParent)
            } else {
                View.inflate(context, R.layout.article_teaser_content_portrait, contentParent)
            }
        } else {
            View.inflate(context, R.layout.article_teaser_content_text_only, contentParent)
        }

        // Runs after the content layout is added to the holder, so the findViewById calls in the
        // setup methods can find the title, body and label views.
        setupContent()
    }

    /**
     * Only the local path "article" is handled. Any other path is ignored.
     */
    override fun navigateTo(localPath: String) {
        when (localPath) {
            "article" -> openArticleView()
        }
    }

    private fun openArticleView() {
        // An empty list opens the single-article viewer. Otherwise the viewer gets the whole list
        // and starts at this article's key.
        val articleKeys = module.getList("articleKeys") as List<String>
        val target = if (articleKeys.isEmpty()) {
            NavigationHelper.buildViewerArticle(articleKey)
        } else {
            NavigationHelper.buildViewerArticle(articleKeys, articleKey)
        }

        Core.applicationCore.navigateTo(target)
    }

    private fun setupContent() {
        setupArticleImage()
        setupTitle()
        setupPremiumLabel()
        setupDetails()
        setupCategoryLabel()
        setupBody()
        setupCardOptions()
        setOnModuleClick()
    }

    /**
     * A tap anywhere on the card opens the same viewer as the "article" navigation path.
     */
    private fun setOnModuleClick() {
        moduleView.setOnClickListener {
            openArticleView()
        }
    }

    private fun setupTitle() {
        val titleLabel: TextView = findViewById(R.id.article_teaser_title)!!
        // A blank title, including whitespace only, hides the label instead of showing empty text.
        if (article.title.isBlank()) {
            titleLabel.visibility = View.GONE
            return
        }

        titleLabel.visibility = View.VISIBLE
        titleLabel.text = article.title
    }

    private fun setupBody() {
        val body = formatTextWithoutHtml(article.body)
        val bodyLabel: TextView = findViewById(R.id.article_teaser_body)!!
        // Emptiness is checked after HTML stripping, so a body made only of tags hides the label.
        // Visibility is not set to VISIBLE here; onLayout sets it from the available lines.
        if (body.isEmpty()) {
            bodyLabel.visibility = View.GONE
            return
        }

        bodyLabel.text = body
    }

    private fun setupPremiumLabel() {
        val isPremium = article.premium
        val premiumLabel: TextView = findViewById(R.id.article_teaser_premium_label)!!

        if (isPremium) {
            premiumLabel.visibility = View.VISIBLE
        } else {
            premiumLabel.visibility = View.GONE
        }
    }

    private fun setupArticleImage() {
        // Returns when the inflated content has no image view, so no request is created.
        val articleImageView = findViewById<ImageView>(R.id.article_teaser_image) ?: return
        val url = article.mainImage?.url

        if (!url.isNullOrBlank()) {
            articleImageView.visibility = View.VISIBLE
            request = ImageHelper(url).loadIntoView(articleImageView)
        } else {
            articleImageView.visibility = View.GONE
        }
    }

    /**
     * Read from the module configuration on each access, so it reflects the latest stored
     * navigation.
     */
    private val extendedActionsNavigation: Navigation
        get() = module.getNavigation("ExtendedActionsModule.Navigation")

    private fun setupCardOptions() {
        val recyclerView: RecyclerView = moduleView.findViewById(R.id.article_teaser_card_options)!!
        val navigation = extendedActionsNavigation

        // Visibility follows the ExtendedActionsModule destinations, but the adapter shows the
        // CardNavigation destinations.
        if (navigation.destinations.size == 0) {
            recyclerView.visibility = View.GONE
        } else {
            val cardNavigation = module.getNavigation("CardNavigation")
            // The spacing is given in dp with a default of 2 and is converted to pixels for the
            // decoration.
            val spacing = module.getPropertyInt("cardActionItemSpacing", 2)
            recyclerView.addItemDecoration(
                ItemSpacingDecoration(
                    ScreenUtility.dpToPx(
                        spacing
                    )
                )
            )
            recyclerView.adapter = ArticleCardActionsItemAdapter(cardNavigation, lifecycle)
            recyclerView.visibility = View.VISIBLE
        }
    }

    private fun setupCategoryLabel() {
        val categoryLabel = findViewById<TextView>(R.id.article_teaser_category)

        val firstCategory = article.categories.firstOrNull()
        // INVISIBLE keeps the label's space in the layout, unlike GONE used for the title and
        // body.
        if (firstCategory == null) {
            categoryLabel!!.visibility = View.INVISIBLE
            return
        }

        categoryLabel!!.visibility = View.VISIBLE
        categoryLabel!!.text = firstCategory
    }

    private fun setupDetails() {
        val detailsLabel: TextView = findViewById(R.id.article_teaser_details)!!
        val details = article.bookmarkDetails
        if (details.isEmpty()) {
            detailsLabel.visibility = View.INVISIBLE
            return
        }

        // One blank entry hides the whole line instead of leaving an empty segment. Example:
        // ["Politics", "3 min"] gives "Politics • 3 min".
        if (details.any { it.isBlank() }) {
            detailsLabel.visibility = View.INVISIBLE
            return
        }

        detailsLabel.visibility = View.VISIBLE
        detailsLabel.text = details.joinToString(" • ")
    }

    // Flattens the text to a single line and strips HTML tags
    private fun formatTextWithoutHtml(data: String): String {
        // Newlines are replaced before the tag regex runs, so a tag broken across lines is still
        // removed. Example: "<b>Hi</b>\nthere" becomes "Hi there". The non-greedy match removes
        // each tag separately and keeps the text between tags.
        return data.trim()
            .replace('\n', ' ')
            .replace("""<.*?>""".toRegex(), "")
    }

    /**
     * Copies the destinations once at construction, so later changes to the navigation object do
     * not reach the list.
     */
    class ArticleCardActionsItemAdapter(
        navigation: Navigation,
        private val lifecycle: Lifecycle?,
    ) : RecyclerView.Adapter<ArticleCardActionViewHolder>() {

        private val contextItems: MutableList<Navigation.Destination> = mutableListOf()

        init {
            navigation.destinations.forEach { destination -> contextItems.add(destination) }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ArticleCardActionViewHolder {
            return ArticleCardActionViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.article_teaser_card_action_button, parent, false))
        }

        override fun onBindViewHolder(holder: ArticleCardActionViewHolder, position: Int) {
            val action = contextItems[position]

            // Only the icon button is clickable. It navigates to the destination's own target.
            holder.icon.setOnClickListener {
                Core.applicationCore.navigateTo(
                    action.target
                )
            }

            // Icon and tint follow the destination's configuration state. mutate() is called
            // before setTint so that other users of the same drawable are not tinted too.
            WrapViewInConfiguration(holder.rootView, action, lifecycle).setCustomUpdateState { state ->
                holder.icon.setImageResource(NativeMapper.getIcon(state.icon))
                holder.icon.drawable.mutate().setTint(NativeMapper.getColor(state.color))
            }
        }

        override fun getItemCount() = contextItems.size
    }

    class ArticleCardActionViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView) {
        /**
         * Throws at construction if the action button layout lacks this view.
         */
        val icon: ImageButton = rootView.findViewById(R.id.card_action_button)!!
    }

    /**
     * A visible card raises its image load to high priority, and hidden lowers it again.
     */
    override fun shown() {
        request?.priority = HttpCore.Priority.HIGH
    }

    override fun hidden() {
        request?.priority = HttpCore.Priority.LOW
    }

    override fun detachModuleConfiguration() {
        super.detachModuleConfiguration()
        // Cancels any pending image load after the base class has detached the configuration.
        request?.cancelRequest()
    }

}
