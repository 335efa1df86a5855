package com.velrotor.hybrid.container.article

import com.velrotor.core.ApplicationCoreContainerUXInterface
import com.velrotor.core.Core
import com.velrotor.core.ParameterStringHelper
import com.velrotor.hybrid.container.ContainerFragment

/**
 * The ArticleContainerFragment is the basic `Container` of articles. It supports reordering modules
 * in their default order or shuffled.
 * The `source` (or `pageModuleSource`) property names the source that resolves to the articles
 * of the container. `contentContext` and `limit` are passed on to the article module.
 * With a `pageTitles` list, one page is generated per title, each filtered on that title.
 * Without it, the existing page is used.
 **/
class ArticleContainerFragment : ContainerFragment(), ApplicationCoreContainerUXInterface {

    override fun attached() {
        populateContainer()
    }

    private fun populateContainer() {
        val contentContext = container.getPropertyString("$containerId.contentContext", "Other")
        val limit = container.getPropertyInt("$containerId.limit", 10).toLong()
        val pageTitlesSource = container.getPropertyStringOrNull("pageTitlesSource")
        // source is the name of the source returning the same modules for each page
        // pageModuleSource will be preferred
        val source = container.getPropertyStringOrNull("pageModuleSource") ?: container.getPropertyStringOrNull("source")
        // Non-string entries are dropped; if none remain, the existing page is used.
        val pageTitles = container.getListOrNull("pageTitles")?.filterIsInstance<String>()

        if(source.isNullOrBlank()) {
            Core.errorLog("Missing source name(s) in container configuration")
            // The container still attaches with its unchanged configuration; only the page rewrite
            // is skipped.
            super.attached()
            return
        }

        if (!pageTitlesSource.isNullOrBlank()) {
            Core.applicationCore.refreshSource(pageTitlesSource)
        }

        with(container) {
            // The first page is copied so its other keys survive; if it is missing or not a map,
            // an empty page is used.
            val existingPage = getList("Pages").firstOrNull()?.let{
                if(it is Map<*,*>) {
                    @Suppress("UNCHECKED_CAST")
                    (it.toMutableMap() as MutableMap<String, Any>)
                } else {
                    null
                }
            } ?: mutableMapOf<String,Any>()

            // construct a single module based on the source, contentContext and limit
            existingPage["Modules"] =  listOf(configureSourceAsModule(source, limit, null, contentContext))

            val pages = if (pageTitles.isNullOrEmpty()) {
                // No pageTitles, just use the existing page with the module created from source
                Core.log("ACF: No pageTitles. Using existing page")
                mutableListOf(existingPage)
            } else {
                // Now make one page for each title
                Core.log("ACF: Generating pages: $pageTitles")
                // Generated pages hold only Title and Modules, so keys from the existing page are
                // not carried over. Duplicate titles give duplicate pages.
                pageTitles.map { viewType ->
                    mapOf(
                        "Title" to viewType,
                        "Modules" to listOf(configureSourceAsModule(source, limit, viewType, contentContext))
                    )
                }
            }
            Core.configurationCore.updateConfigurationAtId(
                containerId,
                mapOf(
                    "Pages" to pages,
                    // reduce space between modules on this container
                    "moduleSpacing" to 0
                )
            ) {
                Core.log("**** ArticleContainerFragment: containerNeedsUpdate($containerId)")
                // Attaching waits for the configuration update callback, so the container is built
                // from the rewritten pages rather than the old ones.
                super.attached()
            }
        }
    }

    /**
     * With source "news" and limit 10, the key is "articleKeys:limit(10)" and the value is
     * "{source:news}"; a title adds a quoted mappedValueEqualTo filter.
     */
    private fun configureSourceAsModule(
        source: String, limit: Long, mappedValueEqualTo: String?, contentContext: String?) =
            mapOf(
                "ModuleType" to "ArticleTeaserVertical",
                "articleKeys:limit($limit)" to if(mappedValueEqualTo == null) {
                    "{source:$source}"
                } else { "{source:$source,mappedValueEqualTo=${ParameterStringHelper.doubleQuoted(mappedValueEqualTo)}}" },
                "isSimple" to container.getPropertyBoolean("simpleArticles", false),
                "contentContext" to contentContext
            )

    private fun createNavigationForOrderModule(page: Int) = listOf(
            Core.applicationCore.configurationFromTemplateAsMap(
                        "NavigationButton", mapOf(
                            "target" to ".Pages.$page.defaultOrder",
                            "observe" to "$containerId.Pages.$page.buttonNavigationSelection",
                            "buttonText" to "Latest"
                        )
            ),
            Core.applicationCore.configurationFromTemplateAsMap(
                "NavigationButton",mapOf(
                "target" to ".Pages.$page.shuffledOrder",
                "observe" to "$containerId.Pages.$page.buttonNavigationSelection",
                "buttonText" to "Shuffled"
            )
        )
    )

    override fun doNavigateToPath(localPath:String):Boolean {
        val DEFAULT_ORDER = "defaultOrder"
        val SHUFFLED_ODER = "shuffledOrder"
        if(super.doNavigateToPath(localPath)) return true
        if(localPath!="") {
            // expects format like `.Pages.0.shuffledOrder`
            val segments = localPath.split('.')
            segments.getOrNull(1)?.toIntOrNull()?.also { page ->
                val type = segments.getOrNull(2).let {
                    // Any third segment other than shuffledOrder, including none, selects the
                    // default order.
                    if(it==SHUFFLED_ODER) SHUFFLED_ODER else DEFAULT_ORDER
                }
                // Modules sort by ArticleKey as text, so "10" sorts before "9". Maps without a key
                // sort as "Z" and non-maps as "ZZ", placing both last. Entries without an Id are
                // left out of the order list.
                val idList = if(type==DEFAULT_ORDER) { // get default order as a list of ids
                    container.getList("Pages.$page.Modules")
                        .sortedBy { if(it is Map<*,*>) (it["ArticleKey"]?.toString()?:"Z") else "ZZ" }
                        .mapNotNull { if(it is Map<*,*>) "Id".let{key->it[key] as String?} else null }
                } else {
                    container.moduleIdsForPage(page).shuffled()
                }

                Core.log("**** Reorder modules on $page with $type")

                Core.configurationCore.reorderListAtId(containerId, "Pages.$page.Modules", "Id", idList)
                // This key is the one the navigation buttons observe, so it records the selected
                // order.
                Core.configurationCore.updateConfigurationAtId(containerId,
                    mapOf("Pages.$page.buttonNavigationSelection" to type))
            }
        }
        // Every path reaching here counts as handled, including an empty path or one whose page
        // index is not a number.
        return true
    }
}
