/*
 * Wraps the article view template table, turning each row's query, hash and package URL into an
 * Entry and back. Writes run through GeneralFunctions wrappers that hand back a row id or a change
 * count. Reads go through entryMapper, which drops the updated column.
 */
package com.velrotor.core.db

class ArticleViewTemplates {

    /**
     * This is bound once per instance, so DatabaseCore.instance must be ready before the class is
     * constructed.
     */
    private val articleViewTemplateQueries = DatabaseCore.instance.database.articleViewTemplateQueries
    private val generalFunctions = GeneralFunctions()

    data class Entry(
        val query: String,
        val hash: String,
        val packageUrl: String
    )

    fun insert(query: String, hash: String, packageUrl: String): Long {
        return generalFunctions.runAndGetLastInsertRowId {
            articleViewTemplateQueries.insert(
                query = query,
                hash = hash,
                package_url = packageUrl
            )
        }
    }

    fun insert(entry: Entry): Long {
        return insert(
            query = entry.query,
            hash = entry.hash,
            packageUrl = entry.packageUrl
        )
    }

    fun updateByQuery(query: String, hash: String, packageUrl: String): Long {
        return generalFunctions.runAndGetChanges {
            articleViewTemplateQueries.updateByQuery(
                hash = hash,
                package_url = packageUrl,
                query = query
            )
        }
    }

    /**
     * Unlike the field-based overload, this discards the change count, so callers cannot tell
     * whether any row matched.
     */
    fun updateByQuery(entry: Entry) {
        updateByQuery(
            query = entry.query,
            hash = entry.hash,
            packageUrl = entry.packageUrl
        )
    }

    fun selectByQuery(query: String): Entry? {
        // Yields null when no row has this query.
        articleViewTemplateQueries.selectByQuery(query).executeAsOneOrNull()?.let {
            return entryMapper(it)
        }
        return null
    }

    fun selectByHash(hash: String): List<Entry> {
        return articleViewTemplateQueries.selectByHash(hash).executeAsList().map { entryMapper(it) }
    }

    fun hasHash(hash: String): Boolean {
        // Only the presence of a row matters here; its contents are never mapped.
        return articleViewTemplateQueries.selectConstantByHashLimit1(hash).executeAsOneOrNull() != null
    }

    fun selectAll(): List<Entry> {
        return articleViewTemplateQueries.selectAll().executeAsList().map { entryMapper(it) }
    }

    private fun entryMapper(
        dbEntry: Article_view_template
    ): Entry {
        return Entry(
            query = dbEntry.query,
            hash = dbEntry.hash,
            packageUrl = dbEntry.package_url
        )
    }
}
