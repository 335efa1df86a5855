/*
 * Picks an article's spreadRefId as a nullable comparable key, suitable for sorting articles.
 */
package com.velrotor.hybrid.articlecontentview

import com.velrotor.core.db.ArticleContent

internal object SpreadRefIdSelector : Function1<ArticleContent, Comparable<*>?>  {
    override fun invoke(it: ArticleContent): Comparable<*>? {
        return it.spreadRefId
    }
}
