package com.velrotor.core.publication

import com.velrotor.core.db.ArticleContent

/**
 * Maps an article to the pages of its spread via the page hotspots that reference it.
 */
object ArticleSpread {
  class ArticleSpreadData(val pageHotspots: List<PageHotspot>) {
    val pages: List<Int> by lazy {
      // distinct() keeps the first-seen order of hotspots, so a page listed twice appears only
      // once, at its first position.
      pageHotspots.map { it.page }.distinct()
    }
    /**
     * Reading pages here forces the lazy list when the object is built, so the lazy delegate never
     * defers any work.
     */
    val mainPage: Int? = pages.firstOrNull() // First page is the main page
  }

  fun getSpreadData(article: ArticleContent, pageHotspots: List<PageHotspot>): ArticleSpreadData? {
    // Null only when the article has no spreadRefId; with no matching hotspots the result has
    // empty pages and a null mainPage.
    return article.spreadRefId?.let { getSpreadDataByRefId(it, pageHotspots) }
  }

  fun getSpreadDataByRefId(refid: String, pageHotspots: List<PageHotspot>): ArticleSpreadData {
    val articleHotspots = pageHotspots.filter { it.content == refid }
    return ArticleSpreadData(articleHotspots)
  }

  fun getMainPage(article: ArticleContent, pageHotspots: List<PageHotspot>): Int? {
    return getSpreadData(article, pageHotspots)?.mainPage
  }
}
