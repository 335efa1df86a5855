/*
 * Builds a news feed ordered by how much the user cares about each category. attached reads the
 * saved category weights, inflates the feed layout and then either sends the user to the
 * preferences screen when no weights exist yet or builds the feed. setupArticleFeed loads the
 * articles of the module's feed, ranks them by summed category weight, keeps at most 20 and adds
 * one child Article module per article under this module's id. A subscription on
 * NewsPreferences.weights calls setupArticleFeed again for each later non-empty weight map.
 */
package com.velrotor.hybrid.module.news

import android.content.Context
import android.view.View
import androidx.lifecycle.Lifecycle
import com.velrotor.core.ApplicationCoreModuleContainerUXInterface
import com.velrotor.core.Core
import com.velrotor.core.db.ArticleContent
import com.velrotor.hybrid.Module
import com.velrotor.hybrid.R
import java.util.ArrayList
import java.util.Comparator
import kotlin.math.min

class NewsFeedExpander(
    containerPage: ApplicationCoreModuleContainerUXInterface,
    moduleId: String,
    context: Context,
    lifecycle: Lifecycle
) : Module(containerPage, moduleId, context, lifecycle) {

    private lateinit var moduleView: View

    override fun attached() {
        // A missing weights entry becomes an empty map, which counts as no choice made yet.
        val weights = Core.configurationCore.valueAtPath("NewsPreferences.weights") as Map<String, Long>? ?: emptyMap()
        Core.log("**** NewsFeedExpander attached: $weights")

        moduleView = View.inflate(context, R.layout.article_my_feed, null);
        addView(moduleView);

        // With no weights at all there is nothing to rank by, so the user is asked to choose
        // first.
        if (weights.isEmpty()) {
            Core.applicationCore.navigateTo(".ArticlePreferencesContainer")
        } else {
            setupArticleFeed(weights)
        }
        // A later choice orders the feed again.
        subscribeToNode("NewsPreferences", listOf("weights")) { _, _, result ->
            (result.getMap("weights") as Map<String, Long>).takeIf { it.isNotEmpty() }?.let(::setupArticleFeed)
        }
    }


    private fun setupArticleFeed(weightsConf: Map<String, Long>) {
        // An empty feed property logs an error and adds no children.
        val feed = module.getPropertyString("feed", "")
        if (feed.isEmpty()) {
            Core.errorLog("NewsFeedExpander $moduleId missing feed configuration")
        } else {
            Core.articleCore.lookupArticlesByFeed(feed) { articles: List<ArticleContent> ->
                val weights = weightsConf.toMutableMap()
                // Articles with the highest summed category weight come first.
                val sorteredArticles = articles.sortedWith(object : Comparator<ArticleContent> {
                    // Categories without a weight count as 0, e.g. weights {sport=50, tech=10}
                    // give [sport, local] 50 and [tech] 10, so the first article sorts ahead of
                    // the second.
                    fun articleWeight(categories: List<String>) = categories.map {
                        weights[it] ?: 0L
                    }.sum()
                    override fun compare(a1: ArticleContent, a2: ArticleContent): Int {
                        val wa1 = articleWeight(a1.categories)
                        val wa2 = articleWeight(a2.categories)
                        // Reversed order puts higher weights first; sortedWith is stable, so equal
                        // weights keep the lookup order.
                        return when {
                            wa1 > wa2 -> -1
                            wa1 < wa2 -> 1
                            else -> 0
                        }
                    }
                }).take(min(20, articles.size))
                // Articles with a null key still get a module but are left out of this shared key
                // list, which every child receives.
                val articleKeys = sorteredArticles.mapNotNull { it.key }
                val modules = ArrayList<Map<String, Any?>>()
                sorteredArticles.forEach {
                    modules.add(
                        mapOf(
                            "Id" to "${moduleId}Sub${modules.size}",
                            "ArticleKey" to it.key,
                            "articleKeys" to articleKeys,
                            "ViewContext" to "Live",
                            "ModuleType" to "Article"
                        )
                    )
                }
                Core.applicationCore.addModulesWithModule(moduleId, modules)

            }
        }
    }




    override fun needsDisplay(): Boolean {
        return false
    }





}
