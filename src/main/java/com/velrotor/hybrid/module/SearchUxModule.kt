/*
 * Puts a search bar in a module and writes the typed text as "query" into the configuration node
 * named by the queryNodeId property. Typing is debounced on a main-thread handler: each change
 * cancels the pending write and schedules a new one after queryDelayMillis, while clearing the
 * text writes at once. Submitting records a statistics event, writes at once, cancels any pending
 * write, drops focus and hides the keyboard. Detaching submits an empty query first. Without
 * queryNodeId, attaching sets no listeners and skips the base attach.
 */
package com.velrotor.hybrid.module

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.Lifecycle
import com.velrotor.core.ApplicationCoreModuleContainerUXInterface
import com.velrotor.core.Core
import com.velrotor.hybrid.Module
import com.velrotor.hybrid.R

class SearchUxModule(
    container: ApplicationCoreModuleContainerUXInterface,
    moduleId: String,
    context: Context,
    lifecycle: Lifecycle
) : Module(container, moduleId, context, lifecycle) {

    companion object {
        const val MODULE_TYPE = "SearchUxModule"
    }

    private val moduleView = inflate(context, R.layout.search_bar_view, this)
    private val searchBar = moduleView.findViewById<SearchView>(R.id.search_bar)
    /**
     * Bound to the main looper, so delayed writes run on the UI thread, where they also change the
     * search bar's focus.
     */
    private val searchHandler = Handler(Looper.getMainLooper())
    private var searchRunnable: Runnable? = null
    private var queryNodeId: String? = null
    /**
     * Used until attach reads the property, which defaults to the same 2000 ms.
     */
    private var queryDelayMillis: Int = 2000

    override fun attached() {
        Core.log("SearchUXModule: attached")

        queryDelayMillis = module.getPropertyInt("queryDelayMillis", 2000)
        queryNodeId = module.getPropertyStringOrNull("queryNodeId")

        // With no node to write to, listeners are not set and super.attached() is not reached.
        if (queryNodeId == null) {
            Core.errorLog("SearchUXModule: queryNodeId is not set")
            return
        }

        // A tap anywhere on the module expands the search view.
        moduleView.setOnClickListener {
            searchBar!!.isIconified = false
        }

        searchBar!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Returning false leaves the SearchView's own submit handling in place after this
            // work.
            override fun onQueryTextSubmit(query: String?): Boolean {
                query?.let {
                    Core.statisticsCore.event(
                        mapOf(
                            "vl_event" to "vl_event_search",
                            "vl_value_search_query" to it,
                            "vl_value_search_scope" to "N/A"
                        )
                    )
                }
                applySearchToSearchModule(query, true)
                return false
            }

            override fun onQueryTextChange(query: String?): Boolean {
                // Empty or blank text cancels the pending write and applies at once; null writes
                // nothing, but blank text such as "  " is written as it is.
                if (query.isNullOrBlank()) {
                    clearSearchRunnable()
                    applySearchToSearchModule(query, false)
                    return false
                }

                // Debounce typing: only the last change within the delay triggers a query
                searchRunnable?.let { searchHandler.removeCallbacks(it) }
                // Each runnable holds the text from its own change: typing "c", "ca", "cat" within
                // the delay leaves only the "cat" runnable, which writes 2000 ms after the last
                // key.
                searchRunnable = Runnable {
                    applySearchToSearchModule(query, false)
                }
                searchHandler.postDelayed(searchRunnable!!, queryDelayMillis.toLong())
                return false
            }
        })
        super.attached()
    }

    /**
     * A null query changes no configuration but still updates focus; non-submit changes keep focus
     * on the bar.
     */
    private fun applySearchToSearchModule(queryString: String?, fromSubmitAction: Boolean = false) {
        queryString?.let { updateQuery(it) }
        if (fromSubmitAction) {
            clearSearchRunnable()
            searchBar!!.clearFocus()
            hideKeyboard()
        } else {
            searchBar!!.requestFocus()
        }
    }

    private fun updateQuery(query: String) {
        Core.log("SearchUXModule: new query: $query")
        queryNodeId?.let { Core.configurationCore.updateConfigurationAtId(it, mapOf("query" to query)) }
    }

    /**
     * Clears the node's query so no old search is left behind, and cancels any pending write
     * before the base detach.
     */
    override fun detachModuleConfiguration() {
        applySearchToSearchModule("", true)
        super.detachModuleConfiguration()
    }

    /**
     * Nulling the field after removal keeps a later change from trying to remove an already
     * finished runnable.
     */
    private fun clearSearchRunnable() {
        searchRunnable?.let {
            searchHandler.removeCallbacks(it)
        }
        searchRunnable = null
    }

    private fun hideKeyboard() {
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).apply {
            hideSoftInputFromWindow(windowToken, 0)
        }
    }
}
