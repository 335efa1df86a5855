/*
 * Builds a vertical list of article teasers from the "articleKeys" property, with the articles
 * ordered by spread page. Once attached, it reads its display properties and then subscribes to
 * "articleKeys". updateArticles passes the keys to modulesFromArticleKeys. That method looks up
 * the articles through the article core and, in the callback, registers one "Article" child module
 * per article with the application core.
 */
package com.velrotor.hybrid.module.article

import android.content.Context
import android.view.ViewGroup

import androidx.lifecycle.Lifecycle

import com.velrotor.core.ApplicationCoreModuleContainerUXInterface
import com.velrotor.core.ConfigurationHelper
import com.velrotor.core.Core
import com.velrotor.hybrid.module.VerticalScrollModule

/**
 * Vertical list of article teasers.
 *
 * Set property "articleKeys" to an array of article keys.
 *
 * "Teaser" viewcontext is always used.
 *
 * "isSimple" can be used to set a simple render mode
 *
 * "contentContext" is passed on to the teasers as their ContentContext
 *
 * "liveNews" gives the teasers varying heights instead of a fixed one.
 *
 */
class ArticleTeaserVerticalModule(container: ApplicationCoreModuleContainerUXInterface, moduleId: String, context: Context, lifecycle: Lifecycle?) : VerticalScrollModule(container, moduleId, context, lifecycle!!) {
    private var liveNews = false
    private var articleContext: String = ""
    private var isSimple = false

    override fun attachModuleConfiguration() {
        // Tablets get a denser default pattern than phones.
        if (resources.getBoolean(com.velrotor.hybrid.R.bool.is_tablet)) {
            setDefaultPatterns("2", "3")
        } else {
            setDefaultPatterns("1", "2")
        }
        super.attachModuleConfiguration()
    }

    override fun attached() {
        super.attached()
        // These are read after super.attached and before subscribing, so they are set when
        // updateArticles first builds children.
        isSimple = module.getPropertyBoolean("isSimple", false)
        articleContext = module.getPropertyString("contentContext")
        liveNews = module.getPropertyBoolean("liveNews", false)
        subscribeToProperties(listOf("articleKeys"), ::updateArticles)
    }

    override fun defaultHeight() = ViewGroup.LayoutParams.MATCH_PARENT

    fun updateArticles(properties: List<String>, result: ConfigurationHelper) {
        // The cast assumes every entry is a String.
        val articleKeys = result.getList("articleKeys") as List<String>
        if (articleKeys.isEmpty()) {
            return
        }
        modulesFromArticleKeys(articleKeys)
    }

    fun modulesFromArticleKeys(articleKeys: List<String>) {
        // The child modules are built only inside this lookup callback.
        Core.articleCore.lookupArticlesByKeys(articleKeys) { articles ->
                val sortedArticles = articles.sortedBy { it.spreadPage }
                val modulesList = mutableListOf<Map<String, Any>>()
                // Ids are given after sorting, so Sub0 is the article with the lowest spreadPage,
                // while "articleKeys" still passes the unsorted input list.
                sortedArticles.map { it.key }.forEachIndexed { i, key ->
                    modulesList.add(
                        mapOf(
                            "ModuleType" to "Article",
                            "Id" to (moduleId + "Sub$i"),
                            "height" to (
                                if (liveNews) {
                                    // With liveNews, index 0 gets 525, indexes 5 and 10 get 400,
                                    // indexes 2, 3, 7 and 8 get 225, and indexes 1, 4, 6 and 9 get
                                    // 300.
                                    when {
                                        i == 0 -> 525
                                        i%5 == 0 -> 400
                                        i%5 in 2..3 -> 225
                                        else -> 300
                                    }
                                } else {
                                    // Without liveNews every teaser has the same height.
                                    250
                                }
                            ),
                            "articleKeys" to articleKeys,
                            "isSimple" to isSimple,
                            "ViewContext" to "Teaser",
                            "ContentContext" to articleContext,
                            "ArticleKey" to key
                        )
                    )
                }
                Core.applicationCore.addModulesToModuleList(moduleId, modulesList)
            }
    }
}
