/*
 * Turns the search state published under the "state" property into a vertical list of Article
 * child modules, and keeps a companion empty-layout module's text in step with it. On attach it
 * reads its settings, finds the companion module and saves its original text, then subscribes
 * stateChange. Each SEARCHING update sets hasQuery and requests a redraw. Each READY update
 * rebuilds the child modules from the article keys, then hides progress and redraws once the
 * configuration update completes, with hasQuery choosing which empty text to show.
 */
package com.velrotor.hybrid.module.articlesearch

import android.content.Context
import androidx.lifecycle.Lifecycle
import com.velrotor.core.ApplicationCoreModuleContainerUXInterface
import com.velrotor.core.ArticleSearchSource
import com.velrotor.core.ConfigurationHelper
import com.velrotor.core.Core
import com.velrotor.hybrid.module.VerticalScrollModule

class ArticleSearchModule(container: ApplicationCoreModuleContainerUXInterface, moduleId: String, context: Context, lifecycle: Lifecycle) :
    VerticalScrollModule(container, moduleId, context, lifecycle) {

    /**
     * Id of the companion EmptyLayout module; when null, the empty-text update is skipped
     * entirely.
     */
    private var companionEmptyModuleId:String? = null
    /**
     * Empty-layout text captured at attach, restored when a READY state arrives without a
     * SEARCHING state before it.
     */
    private var emptyModuleOriginalText:Any? = null
    /**
     * Set by a SEARCHING update and cleared after every READY update, so it only covers the search
     * that just ended.
     */
    private var hasQuery = false

    /**
     * Copied into every Article child configuration.
     */
    private var isSimple = false

    companion object {
        const val MODULE_TYPE = "ArticleSearch"
    }

    override fun attached() {
        super.setDefaultDesiredCellWidth(400)
        isSimple = module.getPropertyBoolean("isSimple", false)
        companionEmptyModuleId = Core.applicationCore.companionModuleForModule(moduleId, "EmptyLayout")
        emptyModuleOriginalText = module.getPropertyString("$companionEmptyModuleId.text", "")
        subscribeToProperties(listOf("state"), ::stateChange)
        super.attached()
    }

    override fun defaultHeight(): Int {
        return -1
    }

    @Suppress("UNCHECKED_CAST")
    fun stateChange(properties: List<String>, result: ConfigurationHelper) {
        val searchState = result.getMap("state")
        // Any status other than "searching", including a missing or unknown one, is handled as
        // READY and rebuilds the list.
        val status = when (searchState["status"]) {
            "ready" -> ArticleSearchSource.Status.READY
            "searching" -> ArticleSearchSource.Status.SEARCHING
            else -> ArticleSearchSource.Status.READY
        }
        // A missing or non-list value becomes an empty list; the cast does not check the element
        // types.
        val articles = searchState["articles"] as? List<String> ?: emptyList<String>()
        if (status == ArticleSearchSource.Status.READY) {
            Core.log("Ready")
            val modulesConfig = createResultModules(articles)
            val config = mapOf("modules" to modulesConfig)

            // searchComplete runs in the completion callback, so progress is hidden and the redraw
            // happens only after the child modules are replaced.
            Core.configurationCore.updateConfigurationAtId(moduleId, config) {
                searchComplete()
                Core.log("ArticleSearchModule: SeachComplete with articles: $articles")
            }
            // For example, SEARCHING then READY with no articles shows the no-results message,
            // while READY alone with no articles restores the original text.
            if(articles.isEmpty() && companionEmptyModuleId != null) {
                val config = if(hasQuery)
                    mapOf("text" to "No search results found. Check the spelling or try to search for something else.")
                else
                    mapOf("text" to emptyModuleOriginalText!!)
                Core.configurationCore.updateConfigurationAtId(companionEmptyModuleId!!, config)
            }
            // A blank query publishes READY without SEARCHING, so it finds this reset.
            hasQuery = false
        } else if (status == ArticleSearchSource.Status.SEARCHING) {
            // The child modules are left unchanged here; only the query flag and a redraw are
            // recorded.
            hasQuery = true
            container.moduleNeedsDisplay(moduleId)
        }
    }

    /**
     * Each key becomes one Article config whose Id is moduleId plus key, e.g. "search1" and "a7"
     * give "search1a7".
     */
    private fun createResultModules(keys: List<String>) = keys.map {
        mapOf("ModuleType" to "Article",
                "Id" to "$moduleId$it",
                "ArticleKey" to it,
                "isSimple" to isSimple,
                "ViewContext" to "Kiosk"
        )
    }

    private fun searchComplete() {
        Core.applicationCore.navigateTo("Application:toggleProgress(show=false)")
        container.moduleNeedsDisplay(moduleId)
    }
}
