/*
 * Stand-in for the content servers the app calls (configuration, kiosk, licence check, spreads,
 * articles, reader template, search, related issues, archive teasers, push, sign-in), which can't
 * be had here. One HTTPS server on 127.0.0.1 serves every host name in hosts.txt by path; it reads
 * titles, issues and articles from stubs/standin/data and computes each answer from that data and
 * the request's parameters. The licence check and the sign-ins always refuse.
 */
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.math.abs

object StandInServer {
    private val dataDir = File(System.getProperty("standin.data", "stubs/standin/data"))
    private val keyStore = File(System.getProperty("standin.keystore", "target/standin/standin.p12"))
    private val zone = ZoneId.of("Europe/Copenhagen")
    private val dateTime = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    private val startTime = LocalDateTime.now(zone).withNano(0)
    private val snapshots = mutableMapOf<String, Map<String, String>>()
    private val registrations = mutableMapOf<String, String>()
    private var server: HttpsServer? = null

    class Issue(val title: JsonObject, val data: JsonObject) {
        val customer = title.string("customer")
        val folderId = title.int("folder_id")
        val catalog = data.int("catalog")
        val date: LocalDate = LocalDate.now(zone).minusDays(data.int("days_ago").toLong())
        val pages = data.getValue("pages").jsonArray.map { it.jsonPrimitive.content }
        val titleKey = "$customer/$folderId"
        val publicationKey = "$customer/$catalog"
        val tags = (title.list("tags") + data.list("tags")).map { it.jsonPrimitive.content }
    }

    /** Starts the server on 127.0.0.1 at the given port; a second call leaves the first running. */
    @Synchronized
    fun start(port: Int = 443): HttpsServer {
        server?.let { return it }
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { FileInputStream(keyStore).use { load(it, password) } }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }.keyManagers
        val ssl = SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
        System.setProperty("java.awt.headless", "true")
        return HttpsServer.create(InetSocketAddress("127.0.0.1", port), 50).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
            start()
            server = this
        }
    }

    @JvmStatic
    fun main(args: Array<String>) {
        val port = args.firstOrNull()?.toInt() ?: 443
        start(port)
        println("Stand-in server on https://127.0.0.1:$port for ${File(dataDir.parentFile, "hosts.txt").readLines().joinToString(" ")}")
        Thread.currentThread().join()
    }

    private fun handle(exchange: HttpExchange) {
        val host = (exchange.requestHeaders.getFirst("Host") ?: "").substringBefore(':')
        val path = exchange.requestURI.rawPath
        val query = parseQuery(exchange.requestURI.rawQuery) + parseQuery(String(exchange.requestBody.readBytes()))
        when {
            path.endsWith("/available5.php") -> json(exchange, available(query))
            path.endsWith("/authenticate.php") -> json(exchange, buildJsonObject { put("message", "This issue needs a subscription") })
            path.endsWith("/spread.php") -> issue(query["customer"], query["catalog"])?.let { json(exchange, spread(it)) } ?: status(exchange, 404)
            path.endsWith("/filter.php") -> json(exchange, articles(query))
            path.endsWith("/provide3.php") -> json(exchange, provide())
            path.endsWith("/solr2.php") -> json(exchange, search(query))
            path.endsWith("/related.php") -> json(exchange, related(query))
            path.endsWith("/archive_teaser.php") -> json(exchange, archiveTeaser(query))
            path.endsWith("/register2.php") -> register(exchange, query)
            path.endsWith("/unregister2.php") -> { registrations.remove(query["token"]); json(exchange, buildJsonObject { put("unregistered", true) }) }
            path.endsWith("/authorized.php") -> json(exchange, buildJsonObject { put("message", "Sign-in is not available") }, 401)
            path.endsWith("/auth/authorize") -> json(exchange, buildJsonObject { put("status", "error"); put("code", "401"); put("message", "Sign-in is not available") }, 401)
            path.endsWith("_logout.php") -> json(exchange, buildJsonObject { put("loggedOut", true) })
            path.endsWith("/dump.php") -> status(exchange, 200)
            Regex(".*\\.(jpe?g|png|webp)$").matches(path) -> send(exchange, 200, "image/jpeg", placeholderImage(path))
            else -> File(dataDir, "files/$host$path").let { file ->
                if (file.isFile) send(exchange, 200, if (path.endsWith(".html")) "text/html" else "application/json", file.readBytes())
                else status(exchange, 404)
            }
        }
    }

    // The given titles' issues on or before (direction 0, newest first) or on or after
    // (direction 1, oldest first) the date, at most limit.
    private fun available(query: Map<String, String>): JsonObject {
        val titles = query.list("titles")
        val date = LocalDate.parse(query["date"] ?: LocalDate.now(zone).toString())
        val forward = query["date_direction"] == "1"
        val issues = issues().filter { it.titleKey in titles && if (forward) !it.date.isBefore(date) else !it.date.isAfter(date) }
        val sorted = if (forward) issues.sortedBy { it.date } else issues.sortedByDescending { it.date }
        return buildJsonObject { put("items", JsonArray(sorted.take(query.int("limit", 40)).map { item(it) })) }
    }

    private fun item(issue: Issue) = buildJsonObject {
        val teasers = "https://front.publisher.example/data/teasers/${issue.customer}/${issue.catalog}/vector"
        put("title", issue.title.string("title"))
        put("customer", issue.customer)
        put("catalog", issue.catalog)
        put("folder_id", issue.folderId)
        put("publication_date", issue.date.toString())
        put("pages", issue.pages.size)
        put("spread_version", issue.data.int("spread_version"))
        put("content_version", issue.data.int("spread_version"))
        put("image_alternatives", buildJsonArray { add(image("$teasers/ts1.jpg", 600, 800)) })
        put("sections", JsonArray(issue.data.list("sections").map { section ->
            buildJsonObject {
                put("front_page", section.jsonObject.int("first_page"))
                put("page_teaser_image_alternatives", buildJsonArray { add(image("$teasers/ts[PAGE].jpg", 300, 400)) })
            }
        }))
    }

    private fun image(url: String, width: Int, height: Int) = buildJsonObject { put("url", url); put("width", width); put("height", height) }

    // The issue's spread data; each section runs to the page before the next one starts.
    private fun spread(issue: Issue) = buildJsonObject {
        put("customer", issue.customer)
        put("catalog", issue.catalog)
        put("folder_id", issue.folderId)
        put("publication_date", issue.date.toString())
        put("spread_version", issue.data.int("spread_version"))
        put("display_name", issue.title.string("title"))
        put("pages", issue.pages.size)
        val sections = issue.data.list("sections").map { it.jsonObject }
        put("sections", JsonArray(sections.mapIndexed { index, section ->
            buildJsonObject {
                put("first_page", section.int("first_page"))
                put("last_page", sections.getOrNull(index + 1)?.int("first_page")?.minus(1) ?: issue.pages.size)
                put("number", index + 1)
                put("display_name", section.string("display_name"))
                put("width", 1024)
                put("height", 1400)
            }
        }))
        put("categories", issue.data.getValue("categories"))
        put("hotspots", issue.data.getValue("hotspots"))
    }

    // The feed's articles, filtered and ordered as asked; a delta against a snapshot this
    // server made, else the full list.
    private fun articles(query: Map<String, String>): JsonObject {
        val teasers = query["teasers"] == "1"
        val order = if (query["order"] == "published") "published" else "updated"
        val selected = readJson("articles.json").list("articles").map { article(it.jsonObject) }.filter { article ->
            article.string("tenant") == query["tenant"] && JsonPrimitive(query["feed"]) in article.list("feeds") &&
                (query["subfeed"] == null || article["subfeed"]?.jsonPrimitive?.content == query["subfeed"]) &&
                article.string("published") >= (query["published_from"] ?: "") && article.string("published") <= (query["published_to"] ?: "9999")
        }.sortedByDescending { it.string(order) }.take(query.int("limit", 999))
        val versions = selected.associate { it.string("id") to "${it.string("version")}|${it.string("updated")}" }
        val previous = snapshots[query["delta_snapshot"]]
        val snapshot = "s-${snapshots.size + 1}"
        snapshots[snapshot] = versions
        val body = selected.map { article ->
            buildJsonObject {
                listOf("id", "title", "published", "updated", "version").forEach { put(it, article.getValue(it)) }
                val data = article.getValue("data").jsonObject
                if (teasers) put("teaser_data", JsonObject(data - "body")) else put("data", data)
            }
        }
        return buildJsonObject {
            put("snapshot", snapshot)
            if (previous == null) {
                put("type", "full")
                put("full", buildJsonObject { put("articles", JsonArray(body)) })
            } else {
                val added = body.filter { it.string("id") !in previous }
                val updated = body.filter { it.string("id") in previous && previous[it.string("id")] != versions[it.string("id")] }
                val removed = (previous.keys - versions.keys).map { buildJsonObject { put("id", it) } }
                put("type", "delta")
                put("delta", buildJsonObject {
                    put("changes", added.size + updated.size + removed.size)
                    put("added", JsonArray(added))
                    put("updated", JsonArray(updated))
                    put("removed", JsonArray(removed))
                })
            }
        }
    }

    private fun article(article: JsonObject) = JsonObject(article + mapOf(
        "published" to JsonPrimitive(startTime.minusHours(article.int("hours_ago").toLong()).format(dateTime)),
        "updated" to JsonPrimitive(startTime.minusHours(article.int("updated_hours_ago").toLong()).format(dateTime)),
    ))

    // The reader page; its hash changes whenever the page does.
    private fun provide(): JsonObject {
        val page = File(dataDir, "files/device.templates.example/template/engine.html")
        return buildJsonObject {
            put("hash", "engine-${page.readText().hashCode().toUInt()}")
            put("package_url", "https://device.templates.example/template/engine.html")
        }
    }

    // Pages whose text holds the query, in the titles or issue, pages and dates asked for,
    // with highlighted snippets, paged by offset and limit.
    private fun search(query: Map<String, String>): JsonObject {
        val text = query["query"] ?: ""
        val pages = query.list("pages").map { it.toInt() }
        val pre = query["hl_pre"] ?: "<em>"
        val post = query["hl_post"] ?: "</em>"
        val length = query.int("text_snippet_length", 120)
        val hits = filterIssues(query).sortedBy { if (query["date_order"] == "asc") it.date.toEpochDay() else -it.date.toEpochDay() }.flatMap { issue ->
            issue.pages.mapIndexedNotNull { index, pageText ->
                val page = index + 1
                val at = pageText.indexOf(text, ignoreCase = true)
                if (at < 0 || text.isEmpty() || (pages.isNotEmpty() && (page < pages.first() || page > pages.last()))) return@mapIndexedNotNull null
                val start = maxOf(0, at - length / 2)
                val snippet = pageText.substring(start, minOf(pageText.length, start + length))
                    .replace(Regex(Regex.escape(text), RegexOption.IGNORE_CASE)) { pre + it.value + post }
                buildJsonObject {
                    put("customer", issue.customer)
                    put("catalog", issue.catalog)
                    put("folder_id", issue.folderId)
                    put("publication_date", issue.date.toString())
                    put("title", issue.title.string("title"))
                    put("page", page)
                    put("page_teaser_image_url", "https://front.publisher.example/data/teasers/${issue.customer}/${issue.catalog}/vector/ts$page.jpg")
                    put("text_snippets", buildJsonArray { if (query.int("max_text_snippets", 3) > 0) add(snippet) })
                    put("image_snippet_urls", JsonArray(emptyList()))
                    put("preferred_snippet_type", "text")
                }
            }
        }
        return paged(query, 20, hits, "results") {
            put("max_snippets", query.int("max_text_snippets", 3))
            put("text_snippet_length", length)
            put("max_results", hits.size)
        }
    }

    // Issues of the titles or publications asked for, combined with the tag match by
    // intersection or union, on the dates asked for, at most max_items_per_title a title.
    private fun related(query: Map<String, String>): JsonObject {
        val titles = query.list("titles")
        val publications = query.list("publications")
        val tags = query.list("tags")
        val dates = query.list("dates")
        val perTitle = query.int("max_items_per_title", 0)
        val items = issues().filter { issue ->
            val byKey = if (titles.isEmpty() && publications.isEmpty()) null else issue.titleKey in titles || issue.publicationKey in publications
            val byTag = if (tags.isEmpty()) null else if (query["match_tags"] == "all") issue.tags.containsAll(tags) else tags.any { it in issue.tags }
            val matched = listOfNotNull(byKey, byTag)
            (if (query["tags_combination_mode"] == "union") matched.any { it } else matched.all { it }) &&
                (dates.isEmpty() || issue.date.toString() in dates)
        }.sortedByDescending { it.date }.groupBy { it.titleKey }.values
            .flatMap { if (perTitle > 0) it.take(perTitle) else it }.sortedByDescending { it.date }.map { item(it) }
        return paged(query, 10, items, "items") { put("max_items_per_title", perTitle) }
    }

    // For each year, the titles' issue nearest to that many years ago within the deviation.
    private fun archiveTeaser(query: Map<String, String>): JsonObject {
        val titles = query.list("titles")
        val years = query.list("years").map { it.toInt() }
        val deviation = query.int("max_deviation_days", 0)
        return buildJsonObject {
            put("years", JsonArray(years.map { JsonPrimitive(it) }))
            put("items", JsonArray(years.map { year ->
                val target = LocalDate.now(zone).minusYears(year.toLong()).toEpochDay()
                issues().filter { it.titleKey in titles && abs(it.date.toEpochDay() - target) <= deviation }
                    .minByOrNull { abs(it.date.toEpochDay() - target) }?.let { item(it) } ?: JsonNull
            }))
        }
    }

    // Keeps the token's titles until it is unregistered.
    private fun register(exchange: HttpExchange, query: Map<String, String>) {
        val token = query["token"] ?: return status(exchange, 400)
        registrations[token] = query["titles"] ?: ""
        json(exchange, buildJsonObject { put("registered", token); put("titles", registrations.getValue(token)) })
    }

    private fun filterIssues(query: Map<String, String>): List<Issue> {
        val titles = query.list("titles")
        return issues().filter { issue ->
            (titles.isEmpty() || issue.titleKey in titles) &&
                (query["customer"] == null || (issue.customer == query["customer"] && issue.catalog.toString() == query["catalog"])) &&
                issue.date.toString() >= (query["min_date"] ?: "") && issue.date.toString() <= (query["max_date"] ?: "9999")
        }
    }

    private fun paged(query: Map<String, String>, defaultLimit: Int, all: List<JsonElement>, key: String, extra: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit): JsonObject {
        val offset = query.int("offset", 0)
        val limit = query.int("limit", defaultLimit)
        return buildJsonObject {
            put("offset", offset)
            put("limit", limit)
            put("next_offset", if (offset + limit < all.size) JsonPrimitive(offset + limit) else JsonNull)
            extra()
            put(key, JsonArray(all.drop(offset).take(limit)))
        }
    }

    private fun issue(customer: String?, catalog: String?) = issues().firstOrNull { it.customer == customer && it.catalog.toString() == catalog }

    private fun issues() = readJson("titles.json").list("titles").flatMap { title ->
        title.jsonObject.list("issues").map { Issue(title.jsonObject, it.jsonObject) }
    }

    // A plain page: white with the last number in the file name, or the name itself.
    private fun placeholderImage(path: String): ByteArray {
        val name = path.substringAfterLast('/').substringBeforeLast('.')
        val label = Regex("\\d+").findAll(name).lastOrNull()?.value ?: name
        val image = BufferedImage(300, 400, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply {
            color = Color.WHITE
            fillRect(0, 0, 300, 400)
            color = Color.DARK_GRAY
            font = Font(Font.SANS_SERIF, Font.BOLD, 96)
            drawString(label, 150 - fontMetrics.stringWidth(label) / 2, 230)
            dispose()
        }
        return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
    }

    private fun readJson(name: String) = Json.parseToJsonElement(File(dataDir, name).readText()).jsonObject

    private fun parseQuery(query: String?): Map<String, String> = (query ?: "").split('&').filter { '=' in it }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
    }

    private fun json(exchange: HttpExchange, body: JsonObject, code: Int = 200) = send(exchange, code, "application/json", body.toString().toByteArray())

    private fun status(exchange: HttpExchange, code: Int) = send(exchange, code, "text/plain", ByteArray(0))

    private fun send(exchange: HttpExchange, code: Int, type: String, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.write(body)
    }

    private fun JsonObject.string(key: String) = getValue(key).jsonPrimitive.content
    private fun JsonObject.int(key: String) = getValue(key).jsonPrimitive.int
    private fun JsonObject.list(key: String) = (get(key) as? JsonArray) ?: JsonArray(emptyList())
    private fun Map<String, String>.list(key: String) = this[key]?.split(',')?.filter { it.isNotEmpty() } ?: emptyList()
    private fun Map<String, String>.int(key: String, default: Int) = this[key]?.toIntOrNull() ?: default
}
