/*
 * Orders articles by published, newest first; because rhs and lhs are swapped in compareValues, a
 * null published sorts last.
 */
package com.velrotor.core

import com.velrotor.core.db.ArticleContent

class LookupArticleKeysByFeed1Comparator<T> : Comparator<ArticleContent> {
    override fun compare(lhs: ArticleContent, rhs: ArticleContent): Int = compareValues(rhs.published, lhs.published)

}
