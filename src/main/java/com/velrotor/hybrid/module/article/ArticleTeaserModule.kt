/*
 * Shows a horizontal row of article teasers, with one child module for each key in the
 * "articleKeys" property, and can advance through them on its own. Once attached, it subscribes to
 * "articleKeys", and updateArticles turns each key into a child module description that it hands
 * to the application core. When "autoScroll" is set, attached also starts a main-thread coroutine
 * that scrolls to a listed child every five seconds. detachModuleConfiguration cancels that
 * coroutine.
 */
package com.velrotor.hybrid.module.article

import android.content.Context
import android.view.ViewGroup

import androidx.lifecycle.Lifecycle

import com.velrotor.core.ApplicationCoreModuleContainerUXInterface
import com.velrotor.core.ConfigurationHelper
import com.velrotor.core.Core
import com.velrotor.hybrid.module.HorizontalScrollModule

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Teaser module for an article
 *
 * Set property "ArticleModuleType" to control which article/teaser should be used (defaults to "Article")
 *
 *
 * "isSimple" can be used to set a simple render mode
 *
 * "contentContext" is passed on to the teasers as their ContentContext
 *
 * Possible to set "autoScroll", if true the article teasers will automatically scroll to the next one every 5 seconds
 *
 */
class ArticleTeaserModule(container: ApplicationCoreModuleContainerUXInterface, moduleId: String, context: Context, lifecycle: Lifecycle?) : HorizontalScrollModule(container, moduleId, context, lifecycle!!) {
    /**
     * These are read on first use, normally the first updateArticles call, so they take the
     * property values from that moment.
     */
    private val articleModuleType: String by lazy { module.getPropertyString("ArticleModuleType", "Article") }
    private val isSimple: Boolean by lazy { module.getPropertyBoolean("isSimple", false) }
    private val articleContext: String by lazy { module.getPropertyString("contentContext") }

    /**
     * Content is sized to the visible area only when auto-scrolling is off.
     */
    override fun sizeForVisibleScrollContent() = !module.getPropertyBoolean("autoScroll", false)

    override fun defaultHeight() = ViewGroup.LayoutParams.WRAP_CONTENT
    override fun attachModuleConfiguration() {
        setDefaultPatterns("1,2", "1,2")
        super.attachModuleConfiguration()
    }

    override fun snapToEdge() = true

    /**
     * Stays null unless "autoScroll" is true, so the cancel in detachModuleConfiguration is a
     * no-op otherwise.
     */
    var autoScrollerJob: Job? = null
    var autoScrollerIndex = 1

    override fun attached() {
        super.attached()
        if (module.getPropertyBoolean("autoScroll", false)) {
            autoScrollerJob = CoroutineScope(Dispatchers.Main).launch {
                // The first scroll comes five seconds after attaching, then one follows every five
                // seconds until the job is cancelled.
                delay(5000)
                while (true) {
                    (module.getList("modules") as List<Map<String, Any>>).also { moduleList ->
                        if (moduleList.size > 2) {
                            // The counter starts at 1, so the first scroll skips entry 0. With 4
                            // modules the picks cycle 1, 2, 3, 0, 1, 2, 3, 0.
                            val moduleMap = moduleList[autoScrollerIndex % moduleList.size]
                            autoScrollerIndex++
                            moduleMap["Id"]?.let { scrollToModule(it as String) }
                        }
                    }
                    delay(5000)
                }
            }
        }
        // Registered whether or not auto-scrolling is on.
        subscribeToProperties(listOf("articleKeys"), ::updateArticles)
    }

    override fun detachModuleConfiguration() {
        super.detachModuleConfiguration()
        // Stops the loop started in attached.
        autoScrollerJob?.cancel()
    }

    override fun adjustModuleWidthToScreenType(originalWidth: Int): Int {
        return if (resources.getBoolean(com.velrotor.hybrid.R.bool.is_tablet)) {
            // On a tablet a 1080 px width becomes 540, so two teasers fit side by side.
            originalWidth / 2
        } else {
            originalWidth
        }
    }

    fun updateArticles(properties: List<String>, result: ConfigurationHelper) {
        val articleKeys = result.getList("articleKeys")
        // An empty key list leaves the current children as they are.
        if (articleKeys.isEmpty()) {
            return
        }
        val modulesList = mutableListOf<Map<String, Any?>>()
        // The child Ids follow this module's Id, so "feed" yields "feedSub0", "feedSub1" and so
        // on, in key order. Each child gets the lookup string in place of the list itself.
        articleKeys.forEachIndexed { i, key ->
            modulesList.add(mapOf(
                "ModuleType" to articleModuleType,
                "Id" to (moduleId + "Sub$i"),
                "ViewContext" to "Teaser",
                "isSimple" to isSimple,
                "articleKeys" to "{lookup:.articleKeys}",
                "ArticleKey" to key,
                "ContentContext" to articleContext
            ))
        }
        Core.applicationCore.addModulesToModuleList(moduleId, modulesList)
    }
}
