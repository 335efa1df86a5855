/*
 * Keeps a search source's data in step with a configuration node that holds a query string and a
 * search type. On construction it stores the initial data and subscribes to child changes of that
 * node. When the query or type property changes, it reads the new value and starts a search.
 * Subclasses run that search in doQuery and pass the results back through setData. The progress
 * indicator is switched on while searching and switched off by every setData call.
 */
package com.velrotor.core

import com.velrotor.core.db.ArticleContent
import com.velrotor.core.util.ProgressIndicatorUtility
import com.velrotor.core.util.StringValueEnum
import kotlin.random.Random
import kotlin.random.nextUInt

abstract class ArticleSearchSource(name: String, private val queryNodeId: String, initData: Data) :
    DataVerseSource(name, emptyMap()) {

    /**
     * A random unsigned number is appended to the name, so two sources with the same name are
     * unlikely to share a subscriber id.
     */
    private val subscriberId = name + Random.nextUInt().toString()

    protected var type: Type = FALLBACK_TYPE
    /**
     * The query starts empty, so no search runs until a query property change arrives.
     */
    protected var query: String = ""

    init {
        Core.log("**** init ArticleSearchSource with $initData")
        setData(initData)
        Core.configurationCore.subscribeToChildChanges(queryNodeId, subscriberId, ::propertiesUpdated)
    }

    private fun propertiesUpdated(properties: List<String>) {
        val queryUpdated = properties.contains(QueryNodeProperties.QUERY)
        // A query change restarts the search itself, so a type change only triggers one without it
        if (properties.contains(QueryNodeProperties.TYPE) && typeUpdated() && !queryUpdated) {
            startQuery()
        }
        if (queryUpdated) {
            queryUpdated()
        }
    }

    /**
     * Returns true only when the type really changes. For example, "title" while the type is
     * TITLE_SUBSTRING sets TITLE and returns true, while an unknown string when the type is
     * already the fallback returns false.
     */
    private fun typeUpdated(): Boolean {
        ifStringAtProperty(QueryNodeProperties.TYPE) { typeStr ->
            val theType = Type.fromStringValueOrNull(typeStr)
            if (theType == null) {
                val fallbackType = FALLBACK_TYPE
                Core.errorLog("Unknown type string '$typeStr'. Falling back to $fallbackType")
            }
            val newType = theType ?: FALLBACK_TYPE
            if (newType != type) {
                type = newType
                return true
            }
        }
        return false
    }

    private fun queryUpdated() {
        ifStringAtProperty(QueryNodeProperties.QUERY) {
            query = it
            startQuery()
        }
    }

    private fun startQuery() {
        // An empty query publishes READY empty data and never calls doQuery.
        if (query == "") {
            Core.log("WARNING: Using an empty query string. Setting empty.")
            ProgressIndicatorUtility.toggleProgressIndicator(false)
            setData(emptyData(Status.READY))
        } else {
            setData(emptyData(Status.SEARCHING))
            // This must follow setData, because setData switches the indicator off.
            ProgressIndicatorUtility.toggleProgressIndicator(true)
            // setData is passed as the callback, so results also switch the indicator off.
            doQuery(::setData)
        }
    }

    private fun setData(data: Data) {
        Core.log("Setting data: $data")
        this.data = data.toConfiguration()
        ProgressIndicatorUtility.toggleProgressIndicator(false)
    }

    /**
     * Being inline lets the return inside typeUpdated's lambda exit typeUpdated itself. The path
     * joins the node id and property with a dot, for example "q1.type". Non-String values,
     * including null, are logged and the action is skipped.
     */
    private inline fun ifStringAtProperty(property: String, ifString: (String) -> Unit) {
        val pathToProperty = "$queryNodeId.$property"
        val value = Core.configurationCore.valueAtPath(pathToProperty)
        if (value is String) {
            ifString(value)
        } else {
            Core.errorLog("Got non-String at $pathToProperty: $value")
        }
    }

    /**
     * startQuery requests READY for an empty query and SEARCHING before a query runs.
     */
    protected abstract fun emptyData(status: Status): Data

    protected abstract fun doQuery(callback: (Data) -> Unit)

    object QueryNodeProperties {
        const val QUERY = "query"
        const val TYPE = "type"
    }

    interface Data {
        val status: Status
        fun toConfiguration(): Map<String, Any?>
    }

    enum class Status(override val stringValue: String) : StringValueEnum {
        READY("ready"),
        SEARCHING("searching");

        companion object : StringValueEnum.AbstractCompanion<Status>(values())
    }

    enum class Type(override val stringValue: String) : StringValueEnum {
        TITLE("title") {
            override fun queryContent(query: String, callback: (List<ArticleContent>) -> Unit) =
                Core.articleCore.queryByTitle(query, callback)

            override fun queryKeys(query: String, callback: (List<String>) -> Unit) =
                Core.articleCore.queryKeysByTitle(query, callback)
        },
        TITLE_PREFIX("title_prefix") {
            override fun queryContent(query: String, callback: (List<ArticleContent>) -> Unit) =
                Core.articleCore.queryByTitlePrefix(query, callback)

            override fun queryKeys(query: String, callback: (List<String>) -> Unit) =
                Core.articleCore.queryKeysByTitlePrefix(query, callback)
        },
        TITLE_SUBSTRING("title_substring") {
            override fun queryContent(query: String, callback: (List<ArticleContent>) -> Unit) =
                Core.articleCore.queryByTitleSubstring(query, callback)

            override fun queryKeys(query: String, callback: (List<String>) -> Unit) =
                Core.articleCore.queryKeysByTitleSubstring(query, callback)
        };

        abstract fun queryContent(query: String, callback: (List<ArticleContent>) -> Unit)

        abstract fun queryKeys(query: String, callback: (List<String>) -> Unit)

        companion object : StringValueEnum.AbstractCompanion<Type>(values())
    }

    companion object {

        /**
         * Used both as the initial type and when a type string cannot be parsed.
         */
        val FALLBACK_TYPE = Type.TITLE_SUBSTRING
    }
}
