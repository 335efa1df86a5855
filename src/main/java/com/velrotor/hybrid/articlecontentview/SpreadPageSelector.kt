/*
 * Picks an article's spreadPage as a nullable comparable key, suitable for sorting articles.
 */
package com.velrotor.hybrid.articlecontentview

import com.velrotor.core.db.ArticleContent

internal object SpreadPageSelector : Function1<ArticleContent, Comparable<*>?> {
    override fun invoke(it: ArticleContent): Comparable<*>? {
        return it.spreadPage
    }
}
