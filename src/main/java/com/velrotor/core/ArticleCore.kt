/*
 * Fetches articles from a remote feed into a local article store and answers queries over that
 * store through callbacks. Factory methods build request parameters and fill in the tenant from
 * configuration. loadArticles then fetches JSON and applies it as either a full set or a delta of
 * added, updated and removed articles. It saves each stored article's data as a JSON file, and
 * only after all of that does it record the returned snapshot, so the next request with equal
 * parameters asks only for changes since then. Loads and lookups run on one background coroutine
 * scope; a single-permit semaphore serialises the loads, while lookups bypass it and deliver their
 * results on a background thread. A nested layout helper picks an article layout for a module size
 * by scoring each allowed layout.
 */
package com.velrotor.core

import com.velrotor.core.db.ArticleContent
import com.velrotor.core.db.Articles
import com.velrotor.core.db.ArticlesSnapshot
import com.velrotor.core.publication.PublicationKey
import com.velrotor.core.util.DecodedJsonUtil
import com.velrotor.core.util.JsonUtil
import com.velrotor.core.util.UrlUtil
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpMethod
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.datetime.Clock

//
// Class for all Article stuff
//
class ArticleCore(private val core: Core) {
  private val httpClient = HttpClient()
  /**
   * Article store written by loads and read by every lookup and query; it is internal so other
   * core classes can reach it.
   */
  internal val dbArticles = Articles()
  /**
   * Holds one snapshot per LoadArticlesParameters value. It is read before a request to ask for a
   * delta and written only after a response has been fully applied.
   */
  private val dbArticlesSnapshot = ArticlesSnapshot()

  /**
   * Every load and lookup is launched here on Dispatchers.Default, so callbacks never run on the
   * caller's thread.
   */
  private val scope = CoroutineScope(Dispatchers.Default)
  /**
   * A single permit means loads run strictly one after another, so two loads never interleave
   * their reads and writes of the same snapshot and article rows.
   */
  private val limitLoadSemaphore = Semaphore(1)

  data class LoadArticlesParameters(
    val tenant: String,
    val feed: String,
    val teasers: Boolean,
    val order: Order,
    val limit: Int? = null,
    val published_from: String? = null,
    val published_to: String? = null,
    val subfeed: String? = null
  ) {
    // Construction fails unless at least one of limit, published_from or published_to is set. For
    // example, all three null throws IllegalArgumentException, while published_from alone is
    // accepted.
    init {
      if (limit == null && published_from == null && published_to == null) {
        throw IllegalArgumentException("Must have a limit and/or a published date range")
      }
    }

    // value is the exact string sent in the order query field.
    enum class Order(val value: String) {
      PUBLISHED("published"),
      UPDATED("updated")
    }

    // Built once on first access; every property is a val, so the cached query string stays valid
    // for the instance's lifetime.
    val urlQuery by lazy {
      UrlUtil.mapAsQueryString(toMap())
    }

    // tenant, feed, teasers, expand_articles and order are always present, and the other fields
    // appear only when non-null. The map keeps insertion order, so urlQuery lists keys in this
    // order. Example: teasers=true, order=PUBLISHED, limit=20 gives teasers=1, expand_articles=1,
    // order=published, limit=20.
    fun toMap(): Map<String, String> {
      val map = mutableMapOf(
        "tenant" to tenant,
        "feed" to feed,
        "teasers" to teasersString(),
        "expand_articles" to expandString(),
        "order" to order.value
      )
      if (subfeed != null) {
        map["subfeed"] = subfeed
      }
      if (published_from != null) {
        map["published_from"] = published_from
      }
      if (published_to != null) {
        map["published_to"] = published_to
      }
      if (limit != null) {
        map["limit"] = "$limit"
      }

      return map.toMap()
    }

    fun teasersString(): String {
      return booleanParameterValue(teasers)
    }

    // Always "1"; there is no field that turns expansion off.
    fun expandString(): String {
      // we dont support setting this to false
      return booleanParameterValue(true)
    }

    private fun booleanParameterValue(b: Boolean): String {
      return if (b) "1" else "0"
    }
  }

  /**
   * Builds range parameters, where both dates are required and the limit is optional. A null
   * tenant resolves through getDefaultTenant, which throws ArticleLoadException when the
   * configuration lacks it.
   */
  fun createPublishedRangeParameters(
    tenant: String?, // use null to get defaultTenant
    feed: String,
    teasers: Boolean,
    order: LoadArticlesParameters.Order,
    published_from: String,
    published_to: String,
    limit: Int? = null,
    subfeed: String? = null,
  ): LoadArticlesParameters {
    return LoadArticlesParameters(
      tenant = tenant ?: getDefaultTenant(),
      feed = feed,
      teasers = teasers,
      order = order,
      limit = limit,
      published_from = published_from,
      published_to = published_to,
      subfeed = subfeed
    )
  }

  fun createPublishedRangeParameters(
    feed: String,
    teasers: Boolean,
    order: LoadArticlesParameters.Order,
    published_from: String,
    published_to: String,
    limit: Int? = null,
    subfeed: String? = null,
  ): LoadArticlesParameters {
    return createPublishedRangeParameters(null, feed, teasers, order, published_from, published_to, limit, subfeed)
  }

  /**
   * Builds limit-only parameters with no date range, which the init check accepts because limit is
   * always set here.
   */
  fun createLimitParameters(
    tenant: String?, // use null to get defaultTenant
    feed: String,
    teasers: Boolean,
    order: LoadArticlesParameters.Order,
    limit: Int,
    subfeed: String? = null
  ): LoadArticlesParameters {
    return LoadArticlesParameters(
      tenant = tenant ?: getDefaultTenant(),
      feed = feed,
      teasers = teasers,
      order = order,
      limit = limit,
      subfeed = subfeed
    )
  }

  fun createLimitParameters(
    feed: String,
    teasers: Boolean,
    order: LoadArticlesParameters.Order,
    limit: Int,
    subfeed: String? = null
  ): LoadArticlesParameters {
    return createLimitParameters(null, feed, teasers, order, limit, subfeed)
  }

  /**
   * Create parameters for loading articles for a print publication/issue.
   *
   * @param tenant default publication tenant is used if null
   * @param publicationKey publication/issue key
   * @param limit maximum of articles to load
   */
  fun createPublicationParameters(
    tenant: String?,
    publicationKey: PublicationKey,
    teasers: Boolean,
    order: LoadArticlesParameters.Order = LoadArticlesParameters.Order.UPDATED,
    limit: Int = 999,
  ): LoadArticlesParameters {
    // The feed name comes from the key; for example, customer 12 and catalog abc give cc_12_abc. A
    // null tenant falls back to defaultPublicationTenant and then to defaultTenant.
    return LoadArticlesParameters(
      tenant = tenant ?: getDefaultPublicationTenant(),
      feed = publicationFeed(publicationKey),
      teasers = teasers,
      order = order,
      limit = limit,
    )
  }

  fun createPublicationParameters(
    publicationKey: PublicationKey,
    teasers: Boolean,
    order: LoadArticlesParameters.Order = LoadArticlesParameters.Order.UPDATED,
    limit: Int = 999,
  ): LoadArticlesParameters {
    return createPublicationParameters(null, publicationKey, teasers, order, limit)
  }

  /**
   * A missing or non-String defaultTenant throws ArticleLoadException instead of returning null.
   */
  private fun getDefaultTenant() = (readConfig()["defaultTenant"] as? String)
    ?: throw ArticleLoadException("Missing defaultTenant in configuration.")

  /**
   * Falls back to defaultTenant when defaultPublicationTenant is absent or not a String.
   */
  private fun getDefaultPublicationTenant() = (readConfig()["defaultPublicationTenant"] as? String)
    ?: getDefaultTenant()

  /**
   * The node is looked up on every call rather than cached. The cast checks only that the node is
   * a Map; the key and value types inside it are not checked.
   */
  private fun readConfig() = (Core.configurationCore.lookupNode("Configuration.Articles") as? Map<String, Any?>)
    ?: throw ArticleLoadException("Missing Map node at Configuration.Articles")

  fun getGlobalConfig() = readConfig()

  /**
   * Returns at once. The callback receives true only when the body parsed to a non-null object,
   * was fully applied and the snapshot was stored, and false on any exception. It runs on a
   * background thread while the permit is still held, so a slow callback delays the next load.
   */
  fun loadArticles(parameters: LoadArticlesParameters, callback: ((Boolean) -> Unit)?) {

    scope.launch(Dispatchers.Default) {

      limitLoadSemaphore.withPermit {
        var success = false
        try {
          var url = "https://feeds.example/content2/articles/filter.php?${parameters.urlQuery}"

          // Parameters are matched by data-class equality. A stored snapshot is appended so the
          // server can answer with a delta rather than a full set.
          dbArticlesSnapshot.getSnapshotByParameters(parameters)?.let {
            url += "&delta_snapshot=${it}"
          }

          // Every row added, updated or removed by this load is tagged with this feed and subfeed.
          val feedData = FeedData(
            feed = parameters.feed,
            subfeed = parameters.subfeed
          )

          val statement = httpClient.prepareRequest {
            url(url)
            method = HttpMethod.Get
          }

          val response: HttpResponse = statement.execute()

          // Timing starts after the response arrives, so the logged duration covers reading the
          // body, parsing and inserting, but not the request itself.
          val start = Clock.System.now().toEpochMilliseconds()
          val result: String = response.call.body<String>()

          // The raw body is saved under the hash of the full URL, including any delta_snapshot, so
          // a different snapshot gives a different file name. String hashes can be negative, so
          // the name may start with '-'.
          storeArticlesSource(url.hashCode().toString(), result)

          // When parsing returns null, nothing is applied, no snapshot is stored, nothing is
          // logged and success stays false.
          val main = core.platform.parseJSON(result)
          if (main != null) {
            val snapshot = main["snapshot"]
            val type = main["type"]
            // Because error returns Nothing, both values are smart-cast to String after this
            // check, which lets snapshot be stored below without a cast.
            if (snapshot !is String || type !is String) {
              error("Unexpected type on main object")
            }

            // Any other type throws, and the exception is caught below, leaving the old snapshot
            // in place.
            if (type == "full") {
              loadFull(DecodedJsonUtil.expectMap(main["full"]), feedData)
            } else if (type == "delta") {
              loadDelta(DecodedJsonUtil.expectMap(main["delta"]), feedData)
            } else {
              error("Unexpected type value '$type'")
            }

            // The snapshot is only stored after all articles were loaded without errors.
            //
            // Each LoadArticlesParameters can have its own snapshot. This way
            // one Article table provides storage for multiple "feeds".
            dbArticlesSnapshot.setSnapshotByParameters(parameters, snapshot)
            val end = Clock.System.now().toEpochMilliseconds()
            core.platform.log("** lookupArticles parsing and insert ${end - start} ms")
            success = true
          }
        } catch (e: Exception) {
          // Catches request, parse and store failures alike. Articles written before the failure
          // remain in the store, but the snapshot is not advanced, so the next load asks again
          // from the previous snapshot.
          Core.errorLog("*** loadArticles EXCEPTION: $e")
        }
        // Runs on both success and failure, still inside the permit.
        callback?.invoke(success)
      }
    }
  }

  /**
   * Sections are applied in order: added, then updated, then removed. An id that appears in both
   * added and removed therefore ends up deleted.
   */
  private fun loadDelta(delta: Map<String, Any?>, feedData: FeedData) {
    DecodedJsonUtil.expectLong(delta["changes"])
    val added = delta["added"]
    val updated = delta["updated"]
    val removed = delta["removed"]

    // parse
    val addedParsed = added as? List<Any?>
    // as? turns a missing or non-list section into null, so that section is skipped rather than
    // failing the load.
    val updatedParsed = updated as? List<Any?>
    val removedParsed = removed as? List<Any?>

    // set to db
    if (addedParsed != null) {
      // Each list is parsed fully before any of it is written, so a malformed entry aborts that
      // list. Lists applied earlier in this delta stay written.
      addOrUpdateArticles(parseArticleObjectList(addedParsed), feedData, Articles.ExpectedAddOrUpdateArticleOperationLogger.ADD)
    }
    if (updatedParsed != null) {
      addOrUpdateArticles(parseArticleObjectList(updatedParsed), feedData, Articles.ExpectedAddOrUpdateArticleOperationLogger.UPDATE)
    }
    if (removedParsed != null) {
      removeArticles(parseArticleIdObjectList(removedParsed), feedData)
    }
  }

  /**
   * A full response only adds or updates; nothing here deletes articles that are missing from the
   * list. The UNKNOWN logger is used because a full list can mix new and existing articles.
   */
  private fun loadFull(full: Map<String, Any?>, feedData: FeedData) {
    var articles = full["articles"]
    addOrUpdateArticles(parseArticleObjectList(DecodedJsonUtil.expectList(articles)), feedData, Articles.ExpectedAddOrUpdateArticleOperationLogger.UNKNOWN)
  }

// Utilities for parse

  private fun parseArticleObjectList(list: List<Any?>) = list.map { parseArticleObject(DecodedJsonUtil.expectMap(it)) }

  /**
   * id, title, published, updated and version must all be present with the expected types. data
   * takes precedence over teaser_data. When both are missing, the article is stored with no data,
   * no categories and no JSON file.
   */
  private fun parseArticleObject(map: Map<String, Any?>): Article {
    val id = DecodedJsonUtil.expectString(map["id"])
    val title = DecodedJsonUtil.expectString(map["title"])
    val published = DecodedJsonUtil.expectString(map["published"])
    val updated = DecodedJsonUtil.expectString(map["updated"])
    val version = DecodedJsonUtil.expectLong(map["version"])
    val dataAsJSON = (map["data"]?.let { DecodedJsonUtil.expectMap(it) } ?: map["teaser_data"]?.let { DecodedJsonUtil.expectMap(it) })
    // A bad categories field yields null here instead of failing the whole load.
    val data = dataAsJSON?.let { parseArticleData(it) }
    return Article(
        id = id,
        title = title,
        published = published,
        updated = updated,
        version = version,
        parsedData = data,
        data = dataAsJSON
    )
  }

  /**
   * Removal entries need only an id; any other fields are ignored.
   */
  private fun parseArticleIdObjectList(list: List<Any?>) = list.map { parseArticleIdObject(DecodedJsonUtil.expectMap(it)) }

  private fun parseArticleIdObject(map: Map<String, Any?>): ArticleId {
    return ArticleId(
      id = DecodedJsonUtil.expectString(map["id"])
    )
  }

  data class ParsedArticleData(
    val categories: List<String>
  )

  /**
   * A missing categories list or a non-String entry is logged and returns null, so the article is
   * still stored, just with no terms.
   */
  private fun parseArticleData(data: Map<String, Any?>): ParsedArticleData? {
    return try {
      ParsedArticleData(categories = DecodedJsonUtil.expectList(data["categories"]).map { DecodedJsonUtil.expectString(it) })
    } catch (e: Exception) {
      Core.errorLog("Unable to parse useful article data")
      null
    }
  }


  private fun getArticleIds(articles: List<StringId>) = StringId.mapList(articles)

  /**
   * Articles are written one at a time in list order, with no rollback if a later one fails.
   */
  private fun addOrUpdateArticles(articles: List<Article>, feedData: FeedData, expectedAddOrUpdateArticleLogger: Articles.AddOrUpdateArticleOperationLogger) {
    articles.forEach { article ->
      addOrUpdateArticle(article, feedData, expectedAddOrUpdateArticleLogger)
    }
  }

  /**
   * The article's categories become its terms, which the category lookups below search. A null
   * parsedData gives an empty term list.
   */
  private fun addOrUpdateArticle(article: Article, feedData: FeedData, expectedAddOrUpdateArticleLogger: Articles.AddOrUpdateArticleOperationLogger) {
    val data = ByFeedArticleGroupData(
      feedData = feedData,
      terms = article.parsedData?.categories ?: listOf()
    )
    // The data file is written only when the store reports true and the article carries data; on
    // false, any existing file is left untouched.
    if (dbArticles.addOrUpdateArticle(article, data, expectedAddOrUpdateArticleLogger)) {
      article.data?.let {
        // Save article as file
        articleJsonPath(article.id).let { fileName ->
          Core.platform.saveString(fileName, JsonUtil.encodeMap(it))
        }
      }
    }
  }

  internal fun articleJsonPath(articleId: String): String {
    // Rejects any segment equal to "..", splitting on both slash kinds. "a/../b" throws
    // IllegalArgumentException, which fails the current load; "a/b" gives articles/a/b.json.
    require(articleId.split('/', '\\').none { it == ".." }) { "Invalid article id '$articleId'" }
    return "articles/${articleId}.json"
  }

  /**
   * Deletions carry the load's feed data, so they are scoped to the feed that requested them.
   */
  private fun removeArticles(articleIds: List<ArticleId>, feedData: FeedData) {
    articleIds.forEach { articleId ->
      dbArticles.deleteArticle(articleId, feedData)
    }
  }

  /**
   * createPublicationParameters and the publication lookups share this naming, so articles loaded
   * for a key are found again by that same key.
   */
  private fun publicationFeed(publicationKey: PublicationKey): String {
    return "cc_${publicationKey.customer}_${publicationKey.catalog}"
  }

  /**
   * Lookup all articles by publication key.
   *
   * @param publicationKey publication/issue key
   * @param callback articles in the publication in the database
   */
  fun lookupArticlesByPublicationKey(publicationKey: PublicationKey, callback: (articles: List<ArticleContent>) -> Unit) {
    lookupArticlesByFeed(publicationFeed(publicationKey), callback)
  }

  fun lookupArticleKeysByPublicationKey(publicationKey: PublicationKey, callback: (keys: List<String>) -> Unit) {
    lookupArticleKeysByFeed(publicationFeed(publicationKey), callback)
  }

  /**
   * Results come newest first by published time.
   */
  fun lookupArticlesByFeed(feed: String, callback: (articles: List<ArticleContent>) -> Unit) {
    scope.launch {
      callback(dbArticles.selectArticlesByFeed(feed)
        .sortedByDescending { it.published })
    }
  }

  fun lookupArticleKeysByFeed(feed: String, callback: (keys: List<String>) -> Unit) {
    scope.launch {
      callback(dbArticles.selectArticlesByFeed(feed)
        .sortedByDescending { it.published }
        .map { it.key })
    }
  }

  /**
   * The comparison is strictly greater than, so an article published exactly at cutoff is
   * excluded; sorting before filtering leaves the order unchanged.
   */
  fun lookupArticleKeysByFeed(feed: String, cutoff: Long, callback: (keys: List<String>) -> Unit) {
    scope.launch {
      callback(dbArticles.selectArticlesByFeed(feed)
        .sortedByDescending { it.published }
        .filter { it.published > cutoff }
        .map { it.key })
    }
  }

  /**
   * Pages through the whole store; the callback returns false to stop early. With batchSize 99,
   * offsets go 0, 99, 198 and so on until a page comes back empty, so a partial last page is still
   * delivered.
   */
  fun lookupAllArticles(batchSize:Long=99, callback: (articles: List<ArticleContent>)-> Boolean) {
    scope.launch(Dispatchers.Default) {
      // Hand out the articles in batches until there are no more or the callback asks to stop
      var offset = 0L
      while (true) {
        val articles = dbArticles.selectAllArticles(batchSize, offset)
        if (articles.isEmpty() || !callback(articles)) break
        offset += batchSize
      }
    }
  }

  /**
   * Each lookup launches its own coroutine, so callbacks from separate calls can arrive in any
   * order relative to each other and to loads in progress.
   */
  fun lookupArticleByKey(key: String, callback: (article: ArticleContent?) -> Unit) {
    scope.launch { callback(dbArticles.selectArticleByKey(key)) }
  }

  fun lookupArticlesByKeys(keys: List<String>, callback: (articles: List<ArticleContent>) -> Unit) {
    scope.launch { callback(dbArticles.articleContentFromArticleKeys(keys)) }
  }

  fun lookupArticlesByCategory(category: String, callback: (articles: List<ArticleContent>) -> Unit) {
    scope.launch { callback(dbArticles.selectArticlesByTerm(category)) }
  }

  fun lookupArticleKeysByCategory(category: String, callback: (keys: List<String>) -> Unit) {
    scope.launch { callback(dbArticles.selectArticlesByTerm(category).map { it.key }) }
  }

  fun lookupArticlesByFeedAndCategory(feed: String, category: String, callback: (articles: List<ArticleContent>) -> Unit) {
    scope.launch { callback(dbArticles.selectArticlesByFeedAndTerm(feed, category)) }
  }

  fun lookupArticleKeysByFeedAndCategory(feed: String, category: String, callback: (keys: List<String>) -> Unit) {
    scope.launch { callback(dbArticles.selectArticlesByFeedAndTerm(feed, category).map { it.key }) }
  }

  /**
   * Synchronous, unlike the callback lookups, so it runs on the caller's thread.
   */
  fun termsInArticleGroupByFeed(feed: String): List<String> {
    return dbArticles.selectDistinctArticleGroupTermsByFeed(feed)
  }

  fun queryInFeed(feed: String, query: String, callback: (articles: List<ArticleContent>) -> Unit) {
    scope.launch { callback(dbArticles.searchArticlesInFeed(feed, query)) }
  }

  fun queryByTitle(title: String, callback: (articles: List<ArticleContent>) -> Unit) {
    scope.launch { callback(dbArticles.searchArticlesByTitle(title)) }
  }

  fun queryByTitlePrefix(titlePrefix: String, callback: (articles: List<ArticleContent>) -> Unit) {
    scope.launch { callback(dbArticles.searchArticlesByTitlePrefix(titlePrefix)) }
  }

  fun queryByTitleSubstring(titleSubstring: String, callback: (articles: List<ArticleContent>) -> Unit) {
    scope.launch { callback(dbArticles.searchArticlesByTitleSubstring(titleSubstring)) }
  }

  fun queryKeysByTitle(title: String, callback: (keys: List<String>) -> Unit) {
    scope.launch { callback(dbArticles.searchArticlesByTitle(title).map { it.key }) }
  }

  fun queryKeysByTitlePrefix(titlePrefix: String, callback: (keys: List<String>) -> Unit) {
    scope.launch { callback(dbArticles.searchArticlesByTitlePrefix(titlePrefix).map { it.key }) }
  }

  fun queryKeysByTitleSubstring(titleSubstring: String, callback: (keys: List<String>) -> Unit) {
    scope.launch { callback(dbArticles.searchArticlesByTitleSubstring(titleSubstring).map { it.key }) }
  }

  /**
   * Synchronous; runs on the caller's thread.
   */
  fun feedsInArticleGroupByArticle(key: String): List<String> {
    return dbArticles.selectArticleGroupFeedsByArticle(key)
  }

  fun storeArticlesSource(sourcePath: String, content: String) {
    core.platform.saveString(sourcePath, content)
  }

  /**
   * A single shared helper instance; it keeps no state between calls.
   */
  val layoutHelper = LayoutHelper()

  open class LayoutHelper {

    enum class Layout {
      PORTRAIT,
      LANDSCAPE,
      TEXT_ONLY
    }

    // validLayouts must not be empty, because first() throws NoSuchElementException on an empty
    // list. Because the comparison is strict, ties keep the earlier layout, and in enum order
    // PORTRAIT beats TEXT_ONLY on equal scores.
    fun FindBestArticleLayoutForModule(validLayouts: List<Layout>, article: ArticleContent, moduleSize: ModuleSize): Pair<Layout, Float> {
      var bestLayout: Layout = validLayouts.first()
      var bestFitness: Float = -Float.MAX_VALUE
      validLayouts.forEach { currLayout ->
        val currFitness = tryFitnessForLayoutOrientation(article, currLayout, moduleSize)

        if (currFitness > bestFitness) {
          bestFitness = currFitness
          bestLayout = currLayout
        }
      }

      return Pair(bestLayout, bestFitness)
    }

    // Starts with all layouts in enum order. Image layouts need a module height of at least 200
    // and a non-blank main image URL, PORTRAIT also needs a body, and TEXT_ONLY needs a title and
    // a body. Since the last layout is never removed, an article with no image, body or title goes
    // [P,L,T] to [P,T] to [T] and keeps TEXT_ONLY.
    fun GetValidLayoutsForArticle(article: ArticleContent, moduleSize: ModuleSize): List<Layout> {
      var validLayouts: MutableList<Layout> = Layout.values().toMutableList()

      // Check for Image presence and size
      if (moduleSize.height >= 200 && !article.mainImage?.url.isNullOrBlank()) {
        // We don't need to do anything here
      } else {
        tryRemoveLayout(Layout.LANDSCAPE, validLayouts)
        tryRemoveLayout(Layout.PORTRAIT, validLayouts)
      }


      // Check for Body presence
      if (article.body.isNullOrBlank()) {
        tryRemoveLayout(Layout.PORTRAIT, validLayouts)
      } else {
        // We don't need to do anything here
      }

      // Check for Title and Body presence
      if (article.title.isNullOrBlank() || article.body.isNullOrBlank()) {
        tryRemoveLayout(Layout.TEXT_ONLY, validLayouts)
      } else {
        // We don't need to do anything here
      }


      return validLayouts
    }

    // The size guard keeps the list non-empty, so FindBestArticleLayoutForModule's first() call
    // cannot fail on this result.
    private fun tryRemoveLayout(layoutToRemove: Layout, layouts: MutableList<Layout>) {
      if (layouts.size > 1) {
        layouts.remove(layoutToRemove)
      }
    }


    // The aspect ratio is height/width for LANDSCAPE and width/height otherwise, with priority
    // able to raise the score. For width 300 and height 200 with priority 5000: PORTRAIT scores
    // max(0.5, 1.5)=1.5 and LANDSCAPE scores max(1.0, 0.667)=1.0. Float division means a zero side
    // yields Infinity or NaN rather than an exception.
    private fun tryFitnessForLayoutOrientation(article: ArticleContent, layoutToTry: Layout, size: ModuleSize): Float {
      var fitness: Float = 0.0F

      //# ORIENTATION
      val AspectRatio = (if (layoutToTry == Layout.LANDSCAPE) size.height.toFloat() else size.width.toFloat()) / (if (layoutToTry == Layout.LANDSCAPE) size.width else size.height).toFloat()

      //  Determine Fitness
      if (article.priority != null) {
        var ImportanceFit: Float = article.priority!!.toFloat() / 10000.0F
        // If we are doing landscape, then double the fitness score for a higher priority
        if (layoutToTry == Layout.LANDSCAPE) ImportanceFit *= 2.0F

        // If the Importance score was higher than the AspectRatio, then use that instead.
        // Otherwise, Default goes to AspectRatio
        fitness = if (ImportanceFit > AspectRatio) ImportanceFit else AspectRatio;
      }
      else {
        fitness = AspectRatio
      }

      return fitness
    }

  }

  @Deprecated(message = "DEBUG Only do not use")
  fun feedsInArticleGroup(): List<String> {
    return dbArticles.selectDistinctArticleGroupFeeds()
  }

  @Deprecated(message = "DEBUG Only do not use")
  fun emptyDB() {
    dbArticles.deleteAllArticles()
  }

  @Deprecated(message = "DEBUG Only do not use")
  fun status(): String {
    return dbArticles.status()
  }

  /**
   * Logs the message with an ERROR: prefix, then throws ArticleLoadException carrying the same
   * text.
   */
  private fun error(message: String): Nothing {
    val message = "ERROR: $message"
    Core.errorLog(message)
    throw ArticleLoadException(message)
  }

  class ArticleLoadException(message: String) : Exception(message)

  /**
   * Identifies which feed and subfeed a load wrote or deleted rows for.
   */
  internal data class FeedData(
    val feed: String,
    val subfeed: String? = null
  )

  /**
   * The per-feed group entry stored alongside an article: the load's feed and the article's
   * category terms.
   */
  internal data class ByFeedArticleGroupData(
    val feedData: FeedData,
    val terms: List<String>
  ) {
  }

  /**
   * Gives Article and ArticleId a common id so mapList can turn either list into plain id strings.
   */
  internal interface StringId {
      val id: String

      companion object {
          fun mapList(list: List<StringId>) = list.map { it.id }
      }
  }

  /**
   * published and updated keep the raw JSON strings; data is the raw map written to the article
   * file, and parsedData is derived from it.
   */
  internal data class Article(
    override val id: String,
    val title: String,
    val published: String,
    val updated: String,
    val version: Long,
    val parsedData: ParsedArticleData?,
    val data: Map<String, Any?>?
  ) : StringId

  /**
   * A removal entry, which carries only the article id.
   */
  internal data class ArticleId(
    override val id: String
  ) : StringId
}
