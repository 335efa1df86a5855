/*
 * Shows a single article as a breaking-news card. attached looks the article up by its ArticleKey
 * asynchronously. Only when the lookup finds it does the module inflate the simple or full layout,
 * fill in the title and timestamp (plus the label and image in the full layout), and then call
 * super.attached(). applyTheme reads views through moduleView, so it relies on that setup having
 * run. The image request's priority follows shown and hidden, and the request is cancelled on
 * detach. A click or the "article" navigation path opens the article viewer.
 */
package com.velrotor.hybrid.module.article

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.lifecycle.Lifecycle
import com.velrotor.core.ApplicationCoreModuleContainerUXInterface
import com.velrotor.core.ConfigurationAccessor
import com.velrotor.core.Core
import com.velrotor.core.DateHelper
import com.velrotor.core.HttpCore
import com.velrotor.core.NavigationHelper
import com.velrotor.core.db.ArticleContent
import com.velrotor.core.util.ThemeColor
import com.velrotor.core.util.ThemeFont
import com.velrotor.hybrid.Module
import com.velrotor.hybrid.R
import com.velrotor.hybrid.applyBackgroundTheme
import com.velrotor.hybrid.applyFontTheme
import com.velrotor.hybrid.ui.ImageHelper

class ArticleBreakingModule(
    container: ApplicationCoreModuleContainerUXInterface,
    moduleId: String,
    context: Context,
    lifecycle: Lifecycle
) : Module(
    container,
    moduleId,
    context,
    lifecycle
) {
    /**
     * articleKey, article and moduleView are all set inside the lookup callback. Reading them
     * before it completes throws UninitializedPropertyAccessException.
     */
    private lateinit var articleKey: String
    private lateinit var article: ArticleContent
    private lateinit var moduleView: View
    /**
     * Chooses the layout and which views exist. Simple mode skips the label and image setup and
     * the label theming.
     */
    private var isSimple: Boolean = false
    /**
     * Holds the image load so its priority can change and it can be cancelled. It stays null in
     * simple mode, when there is no image URL, or when the layout lacks the image view.
     */
    private var request: HttpCore.Request? = null

    companion object {
        const val MODULE_TYPE = "ArticleBreaking"
    }

    override fun attached() {
        // The cast throws ClassCastException if the configuration is not a ConfigurationAccessor.
        val config = module as ConfigurationAccessor
        articleKey = config.getPropertyString("ArticleKey")
        Core.articleCore.lookupArticleByKey(articleKey) {
            // A missing article is logged and the callback returns, so no layout is inflated and
            // super.attached() is never called.
            if (it == null) {
                Core.errorLog("ArticleModule $moduleId missing article for: $articleKey")
                return@lookupArticleByKey
            } else {
                article = it
            }

            setupContent()

            // Runs last, after the views exist, and only from inside the lookup callback.
            super.attached()
        }
    }

    override fun themeProperties(): List<String> {
        return listOf(
            ThemeColor.BRAND_PRIMARY.key,
            ThemeFont.MODULE_CONTENT_H4.key,
            ThemeFont.MODULE_CONTENT_H3.key,
            ThemeColor.MODULE_HEADER.key,
            ThemeColor.CONTENT_DETAIL.key,
            ThemeColor.CONTENT_ELEMENT_ACCENT.key,
            ThemeFont.MODULE_CONTENT_DETAILS.key
        )
    }

    override fun applyTheme() {
        super.applyTheme()
        val label = moduleView.findViewById<TextView>(R.id.article_breaking_label)

        if(!isSimple) {
            val brandPrimary = module.getThemeColor(ThemeColor.BRAND_PRIMARY)
            label!!.applyBackgroundTheme(brandPrimary)

            label.applyFontTheme(
                module.getThemeFont(ThemeFont.MODULE_CONTENT_H4, ThemeColor.CONTENT_ELEMENT_ACCENT)
            )
        }


        val cardBackground = module.getThemeColor(ThemeColor.CARD_BACKGROUND)
        moduleView.findViewById<CardView>(R.id.article_breaking_card)!!.applyBackgroundTheme(cardBackground)

        val header = module.getThemeFont(ThemeFont.MODULE_CONTENT_H4, ThemeColor.MODULE_HEADER)
        findViewById<TextView>(R.id.article_breaking_header)!!.applyFontTheme(header)

        val breakingTimeStamp = module.getThemeFont(ThemeFont.MODULE_CONTENT_DETAILS, ThemeColor.CONTENT_DETAIL)
        findViewById<TextView>(R.id.article_break_timestamp_label)!!.applyFontTheme(breakingTimeStamp)

        // The "alpha" property is a percentage with a default of 100. For example, 40 becomes
        // 40/100f = 0.4f.
        setAlpha(module.getPropertyInt("alpha",100)/100f)
    }

    override fun navigateTo(localPath: String) {
        when(localPath){
            "article" -> {
                openArticleView()
            }
        }
    }

    private fun openArticleView() {
        // This is an unchecked cast. An empty list opens the viewer on this article alone.
        // Otherwise the whole list is passed together with this article's key.
        val articleKeys = module.getList("articleKeys") as List<String>
        val navigateFunction = if (articleKeys.isEmpty())
            { NavigationHelper.buildViewerArticle(articleKey) }
        else
            { NavigationHelper.buildViewerArticle(articleKeys, articleKey) }

        Core.applicationCore.navigateTo(navigateFunction)
    }

    private fun setupContent() {
        isSimple = module.getPropertyBoolean("isSimple", false)

        // Passing this as the root attaches the inflated layout to the module. The label and image
        // setup must run after inflation because they look views up by id.
        moduleView = if (isSimple) {
            inflate(context, R.layout.article_teaser_breaking_simple, this)
        } else {
            val view = inflate(context, R.layout.article_teaser_breaking, this)
            setupBreakingLabel()
            setupArticleImage()
            view
        }

        setupTitle()
        setupTimeStampLabel()
        setOnModuleClick()

    }

    private fun setOnModuleClick() {
        moduleView.setOnClickListener { openArticleView() }
    }

    private fun setupTitle() {
        val textview = findViewById<TextView>(R.id.article_breaking_header)
        // A blank title hides the header instead of showing empty text.
        if (article.title.isBlank()) {
            textview!!.visibility = View.GONE
        } else {
            textview!!.visibility = View.VISIBLE
            textview!!.text = article.title
        }
    }

    private fun setupBreakingLabel() {
        val label = findViewById<TextView>(R.id.article_breaking_label)
        label!!.text = "BREAKING"
        // The label receives its text but is left GONE, so this code never makes it visible.
        label!!.visibility = View.GONE
    }

    private fun setupArticleImage() {
        val image = findViewById<ImageView>(R.id.article_breaking_image) ?: return

        // A null image or a blank URL hides the view and starts no request.
        if (article.mainImage?.url.isNullOrBlank()) {
            image.visibility = View.GONE
        } else {
            image.visibility = View.VISIBLE
            request = ImageHelper(article.mainImage!!.url).loadIntoView(image)
        }
    }

    private fun setupTimeStampLabel() {
        val label = findViewById<TextView>(R.id.article_break_timestamp_label)

        try {
            // published is read as epoch seconds and the difference is taken in minutes. For
            // example, 5 minutes ago shows "Just now", while 30 minutes ago shows the date as day,
            // month and year separated by spaces.
            val date = DateHelper(article.published, DateHelper.EpochUnit.Seconds)
            val diff = DateHelper.timeDifferenceToNow(date, DateHelper.TimeDifferenceUnit.Minutes);

            if (diff <= 10) {
                label!!.text = Core.translate("Just now")
            } else {
                label!!.text = date.format("dd MM yyyy")
            }
        } catch (e: Exception) {
            label!!.text = Core.translate("Just now")
        }
    }

    override fun shown() {
        // Moves a pending image load up the queue while the module is on screen. hidden lowers it
        // again.
        request?.priority = HttpCore.Priority.HIGH
    }

    override fun hidden() {
        request?.priority = HttpCore.Priority.LOW
    }


    override fun detachModuleConfiguration() {
        // Cancels the image load after the base detach so a late response is not delivered into
        // this view.
        super.detachModuleConfiguration()
        // Cancel any pending image request
        request?.cancelRequest()
    }

    override fun defaultHeight(): Int {
        // The height follows whichever layout was inflated.
        return ViewGroup.LayoutParams.WRAP_CONTENT
    }
}
