package com.velrotor.core

import kotlin.random.Random

/**
 * Keeps named data sources and the targets that bind a node property to a source. Both are
 * imported from configuration, and deliver copies changed source data into the targeted nodes.
 */
class DataVerseCore {

    /**
     * Keyed by the source name with any parameter group removed. importSources skips names already
     * present, so the first import of a name is the one kept.
     */
    private val sources = mutableMapOf<String, DataVerseSource>()
    /**
     * Each entry binds one node id and property to one source name. importTarget refreshes an
     * existing match instead of adding a duplicate.
     */
    private val targets = mutableListOf<Target>()
    /**
     * Factories stored by provider name. registerNativeProvider fills this map and
     * instansiateNativeProvider reads it.
     */
    private val nativeProviders = mutableMapOf<String, () -> NativeProvider>()

    /**
     * _DataTarget may be a single string or a list of strings. Any other value, or no value,
     * imports nothing. A list element that isn't a String throws at the cast.
     */
    fun importTargetsForNode(node: Node) {
        val dataTarget: Any? = node["_DataTarget"]
        if (dataTarget is String) {
            importTarget(node, dataTarget)
        } else if (dataTarget is List<*>) {
            dataTarget.forEach {
                importTarget(node, it as String)
            }
        }
    }

    /**
     * Parses "property:source(params)". For example, "Text:feed(page=2,lang=en)" gives property
     * "Text", sourceName "feed" and parameters {page=2, lang="en"}.
     */
    private fun importTarget(node: Node, target: String) {
        var alreadyExistingSource = false

        // limit = 2 keeps any later colons in the source name. A target with no colon leaves
        // targetArr with one element, so targetArr[1] throws.
        val targetArr = target.split(":", limit = 2)
        val property = targetArr[0]
        var sourceName = targetArr[1]
        var parameters = mutableMapOf<String, Any>()

        // The non-greedy pattern matches only the first parenthesised group, and only that group
        // is parsed as parameters.
        Regex("\\(.*?\\)").find(sourceName)?.let { parameterMatch ->
            val parametersString = parameterMatch.value.substring(1, parameterMatch.value.length - 1)
            // Pairs are split on commas and then on '='. A pair with no '=' makes pairArr[1]
            // throw, so an empty "()" also throws.
            parametersString.split(',').forEach { pair ->
                val pairArr = pair.split('=')
                val key = pairArr[0]
                var rawValue = pairArr[1]
                // Values that parse as integers are stored as Int and all others as String: "2"
                // becomes 2, while "en" and "2.5" stay strings.
                var value: Any = rawValue.toIntOrNull() ?: rawValue
                parameters[key] = value
            }
            // Removes the group so that sourceName equals the key the source is registered under
            // in sources.
            sourceName = sourceName.replace("(" + parametersString + ")", "")
        }

        val nodeId = node["Id"] as String

        // A matching target gets a random lastHash, which will almost certainly differ from the
        // source hash. The next deliver then pushes the data again even though the source has not
        // changed.
        targets.forEach { theTarget ->
            if (theTarget.id == nodeId && theTarget.property == property && theTarget.sourceName == sourceName) {
                theTarget.lastHash = Random.nextInt()
                alreadyExistingSource = true
            }
        }

        // A target is added only when nothing matched. Empty parameters are stored as null, which
        // makes deliverStaticSource skip substitution.
        if (!alreadyExistingSource) {
            if (parameters.isEmpty()) {
                targets.add(Target(nodeId, property, sourceName, null))
            } else {
                targets.add(Target(nodeId, property, sourceName, parameters))
            }
        }

        // The flag is set whether the target was new or refreshed.
        Core.configurationCore.dataVerseDirty = true

    }

    /**
     * Removes every target of the node, whatever its property or source. The dirty flag is set
     * only when at least one target was removed.
     */
    fun removeTarget(id: String) {
        val removed = targets.removeAll { it.id == id }
        if (removed) {
            Core.configurationCore.dataVerseTargetsDirty = true
        }
    }

    fun removeTargetUsingSource(sourceName: String) {
        // Matches are collected first because removeTarget changes targets, and that can't happen
        // while forEach is walking the same list.
        val targetsWithName = mutableListOf<Target>()
        targets.forEach { target ->
            if (target.sourceName == sourceName) {
                targetsWithName.add(target)
            }
        }

        // removeTarget works by node id, so this also drops that node's targets bound to other
        // sources.
        targetsWithName.forEach { target ->
            removeTarget(target.id)
        }
    }

    /**
     * Returns the text after the first colon, parameters included: "Text:feed(page=2)" gives
     * "feed(page=2)". An entry without a colon throws.
     */
    fun sourcesInDataTarget(targets: List<String>): List<String> {
        val result = mutableListOf<String>()
        for (sourceName in targets) {
            result.add(sourceName.split(":", limit = 2)[1])
        }
        return result
    }

    fun importSources(configurations: List<Map<String, Any?>>) {
        for (configuration in configurations) {
            // Entries without a String name are skipped before the dirty flag is set. Every named
            // entry sets it, even when that name is already loaded.
            val sourceName = configuration["name"] as? String ?: continue
            if (sources[sourceName] == null) {
                try {
                    // A null result, such as an unknown type or missing fields, leaves the name
                    // unregistered, so a later call tries the import again. The same holds after
                    // an exception, which is logged.
                    importSource(Core.configurationCore.copyMap(configuration))?.let {
                        sources[sourceName] = it
                    }
                } catch (ex: Exception) {
                    Core.errorLog("Error importing source named '${sourceName}': ${ex.stackTraceToString()}")
                }
            }
            Core.configurationCore.dataSourceDirty = true
        }
    }

    /**
     * Type strings that match the branches of importSource.
     */
    fun dataSourceTypes(): List<String> {
        return listOf(
            "static",
            "configuration",
            "mapper",
            "native",
            "server",
            "available",
            "archive_teaser",
            "publication_search",
            "related_publications",
            "articles",
            "article_content_search",
            "article_key_search",
            "article_strings",
            "downloads",
            "publication",
        )
    }

    /**
     * Builds a source from one configuration map by type. Each branch either sets source or logs
     * and leaves it null. The inlined flag and any queued monitor are then applied.
     */
    private fun importSource(sourceConfiguration: Map<String, Any?>): DataVerseSource? {

        // This cast throws if name is missing; importSources checks for a name before calling
        // here.
        val name = sourceConfiguration["name"] as String
        val type = sourceConfiguration["type"]
        var source: DataVerseSource? = null

        when (type) {
            "static" -> {
                // A missing or null data entry gives no source and logs nothing.
                sourceConfiguration["data"]?.let {
                    source = StaticSource(name, it)
                }
            }
            "configuration" -> {
                // Both Id and Property are required, and a missing one returns null silently. The
                // referenced configuration must already exist when the import runs.
                val configurationId = sourceConfiguration["Id"] as String?
                val property = sourceConfiguration["Property"] as String?
                if (configurationId != null && property != null) {
                    if (Core.configurationCore.configurationWithId(configurationId) != null) {
                        source = ConfigurationSource(name, configurationId, property)
                    } else {
                        Core.errorLog("DataVerseCore importSource $sourceConfiguration configuration: $configurationId $property FAILED")
                    }
                }
            }
            "mapper" -> {
                // Only inlined == true builds a mapper. Any other value returns here and skips the
                // monitor step below, so a queued monitor stays queued.
                if (sourceConfiguration["inlined"] == true) {
                    // The map passed on holds every non-null entry except name and type, so
                    // inlined and all other keys reach MapperSource.
                    val config = sourceConfiguration.keys.filter { !listOf("name", "type").contains(it)}.mapNotNull { key ->
                        sourceConfiguration[key]?.let {
                            key to it
                        }
                    }.toMap() as MutableMap<String, Any>
                    // The inlined flag and any pending monitor are applied below.
                    source = MapperSource(name, config)
                } else {
                    return null
                }
            }
            "publication" -> {
                // Same rule as mapper: only inlined == true builds the source, and any other value
                // returns early.
                if (sourceConfiguration["inlined"] == true) {
                    val config = sourceConfiguration.keys.filter { !listOf("name", "type").contains(it)}.mapNotNull { key ->
                        sourceConfiguration[key]?.let {
                            key to it
                        }
                    }.toMap() as MutableMap<String, Any>
                    // The inlined flag and any pending monitor are applied below.
                    source = PublicationSource(name, config)
                } else {
                    return null
                }
            }
            "native" -> {
                // Needs a provider name. Missing parameters default to an empty map.
                val providerName = sourceConfiguration["provider"] as String?
                val parameters = sourceConfiguration["parameters"] as Map<String, Any?>? ?: mapOf()
                if (providerName != null) {
                    source = NativeSource(name, providerName, parameters)
                }
            }
            "server" -> {
                // A source is built only when url is present. Both parameter maps default to
                // empty.
                val url = sourceConfiguration["url"] as String?
                if (url != null) {
                    val parameters = sourceConfiguration["parameters"] as Map<String, Any?>? ?: mapOf()
                    val httpParameters = sourceConfiguration["http-parameters"] as Map<String, Any?>? ?: mapOf()
                    source = ServerSource(name, url, parameters, httpParameters)
                }
            }
            "available" -> {
                // titles may be null. readParameters runs before refreshAction, so loading starts
                // during import, before any monitor is attached below.
                val titles = sourceConfiguration["titles"] as String?
                val availableSource = AvailableSource(name, titles)
                availableSource.readParameters(sourceConfiguration)

                availableSource.refreshAction() // load in the data
                source = availableSource
            }
            "archive_teaser" -> {
                // Needs titles as a String and years_ago as a list. Non-numbers are dropped and
                // fractions truncated: [1, 2.7, "x"] becomes [1, 2]. max_deviation_days is
                // optional.
                val title = sourceConfiguration["titles"]
                val yearsAgo = sourceConfiguration["years_ago"]
                val maxDeviation = sourceConfiguration["max_deviation_days"]

                if (title is String && yearsAgo is List<*>) {
                    val yearsAgoInt = yearsAgo.filterIsInstance<Number>().map { it.toInt() }
                    source = if (maxDeviation is Number) {
                        ArchiveTeaserSource(name, title, yearsAgoInt, maxDeviation.toInt())
                    } else {
                        ArchiveTeaserSource(name, title, yearsAgoInt)
                    }
                } else {
                    Core.errorLog("DataVerseCore Incompatible or missing arguments for ArchiveTeaserSource '$name'! Cannot instantiate.")
                }
            }
            "publication_search" -> {
                // The String queryNodeId is required. fromConfigurationValues reads the remaining
                // fetcher settings from the whole map.
                val queryNodeId = sourceConfiguration["queryNodeId"]
                if (queryNodeId is String) {
                    val fetcherParameters = PublicationSearchCore.StaticSolr2FetcherParameters.fromConfigurationValues(sourceConfiguration)
                    source = PublicationSearchSource(name, queryNodeId, fetcherParameters)
                } else {
                    Core.errorLog("DataVerseCore Incompatible or missing arguments for PublicationSearchSource '$name'! Cannot instantiate.")
                }
            }
            "related_publications" -> {
                val relatedTitles = sourceConfiguration["titles"]
                val relatedPubs = sourceConfiguration["publications"]
                val relatedTags = sourceConfiguration["tags"]
                val relatedMatchTags = sourceConfiguration["match_tags"]
                val relatedTagsCombinationMode = sourceConfiguration["tags_combination_mode"]
                val relatedMaxItemsPerTitle = sourceConfiguration["max_items_per_title"]
                val relateddates = sourceConfiguration["dates"]
                val limit = sourceConfiguration["limit"]

                // Both values are already Int or null, so their checks below always pass. The
                // other checks reject values that aren't strings, such as tags given as a list.
                val maxItems = if (relatedMaxItemsPerTitle is Number) relatedMaxItemsPerTitle.toInt() else null
                val fetchLimit = if (limit is Number) limit.toInt() else null

                if ((relatedTitles == null || relatedTitles is String) &&
                    (relatedPubs == null || relatedPubs is String) &&
                    (relatedTags == null || relatedTags is String) &&
                    (relatedMatchTags == null || relatedMatchTags is String) &&
                    (relatedTagsCombinationMode == null || relatedTagsCombinationMode is String) &&
                    (maxItems == null || maxItems is Int) &&
                    (relateddates == null || relateddates is String) &&
                    (fetchLimit == null || fetchLimit is Int)) {
                    val fetcherParameters = RelatedPublicationsCore.RelatedFetcherParameters.fromConfigurationValues(
                        relatedTitles as String?, relatedPubs as String?, relatedTags as String?, relatedMatchTags as String?,
                        relatedTagsCombinationMode as String?, maxItems, relateddates as String?, fetchLimit
                    )
                    source = RelatedPublicationsSource(name, fetcherParameters)
                } else {
                    Core.errorLog("DataVerseCore Incompatible or missing arguments for RelatedPublicationsSource '$name'! Cannot instantiate.")
                }
            }
            "articles" -> source = ArticleSource.createFromConfiguration(name, sourceConfiguration)
            "article_content_search" -> {
                    // This branch and the two below it have the same rule: a String queryNodeId or
                    // a logged error.
                    val queryNodeId = sourceConfiguration["queryNodeId"]
                    if (queryNodeId is String) {
                        source = ArticleContentSearchSource(name, queryNodeId)
                    } else {
                        Core.errorLog("DataVerseCore Incompatible or missing arguments for ArticleContentSearchSource '$name'! Cannot instantiate.")
                    }
                }
            "article_key_search" -> {
                val queryNodeId = sourceConfiguration["queryNodeId"]
                if (queryNodeId is String) {
                    source = ArticleKeySearchSource(name, queryNodeId)
                } else {
                    Core.errorLog("DataVerseCore Incompatible or missing arguments for ArticleKeySearchSource '$name'! Cannot instantiate.")
                }
            }
            "article_publication_search" -> {
                val queryNodeId = sourceConfiguration["queryNodeId"]
                if (queryNodeId is String) {
                    source = ArticleContentPublicationSearchSource(name, queryNodeId)
                } else {
                    Core.errorLog("DataVerseCore Incompatible or missing arguments for ArticleContentPublicationSearchSource '$name'! Cannot instantiate.")
                }
            }
            "article_strings" -> source = ArticleStringsSource.createFromConfiguration(name, sourceConfiguration)
            "downloads" -> source = DownloadsSource(name)
            else -> {
                // Unknown types are logged and source stays null.
                Core.platform.errorLog("DataVerseCore importSource unknown type: $type $sourceConfiguration")
            }
        }

        if (source != null ) {
            // Only a real Boolean counts; the string "true" gives false.
            val inlined: Boolean = if (sourceConfiguration["inlined"] is Boolean) {
                sourceConfiguration["inlined"] as Boolean
            } else{ false }
            source!!.inlined = inlined
        }

        // Attaches a monitor queued by setMonitor before this import. The entry is removed even
        // when source is null, so the monitor is dropped in that case.
        pendingSourceMonitor[name]?.let {
            Core.log("DataVerseCore: importSource adding monitor for ${name}")
            source?.monitorHandler = it
            pendingSourceMonitor.remove(name)
        }

        return source
    }

    /**
     * Calls prepareForRemoval before unregistering the source. It then deletes the matching
     * entries from Configuration.DataVerse so that importSources cannot bring the source back.
     */
    fun removeSource(name: String) {
        sources[name]?.prepareForRemoval()
        sources.remove(name)

        // Remove sources configuration
        var dataVerseNode: MutableList<Map<String, Any?>>? = Core.configurationCore.lookupNode("Configuration.DataVerse") as MutableList<Map<String, Any?>>?
        dataVerseNode?.removeAll { configuration ->
                configuration["name"] == name
        }

        // Removes whole nodes' targets, as removeTargetUsingSource does.
        removeTargetUsingSource(name)
    }

    /**
     * Keys are copied so the map can change inside the loop. Unlike removeSource, this leaves the
     * configuration untouched and sets no dirty flags.
     */
    fun removeAllSourcesAndTargets() {
        sources.keys.toList().forEach {
            sources[it]?.prepareForRemoval()
            sources.remove(it)
        }
        targets.clear()
    }

    /**
     * Removes inlined sources that no target names. Non-inlined sources stay even when unused. The
     * snapshot from toList lets removeSource change sources during the loop.
     */
    fun removeDanglingSources() {
        val availableSources = targets.map { it.sourceName }
        // Remove all inlined sources which is *not* referenced (targeted) in any of the targets
        sources.toList().forEach { (name, source) ->
            if (source.inlined && !availableSources.contains(source.name)) {
                removeSource(source.name)
            }
        }
    }

    /**
     * Refreshes each source referenced from nodes reached through performActionOnNodesAtId. A
     * source referenced by several entries is refreshed once per reference.
     */
    fun refreshAllFromId(nodeId: String) {
        Core.configurationCore.performActionOnNodesAtId(nodeId) {
            val dataTarget = it["_DataTarget"]
            if (dataTarget != null) {
                val targetSources = sourcesInDataTarget(if (dataTarget is String) listOf(dataTarget) else dataTarget as List<String>)
                targetSources.forEach {
                    // Strips the first parameter group so the lookup uses the registered name:
                    // "feed(page=2)" becomes "feed".
                    val source = sources[Regex("\\(.*?\\)").find(it)?.let { m -> it.replace(m.value, "") } ?: it]
                    source?.refreshAction()
                }
            }
        }
    }

    /**
     * Any action other than "pause" resumes. Node ids are collected first, then child changes are
     * paused or resumed, then the sources targeted by those nodes, then ConfigurationSources that
     * read from them.
     */
    fun pauseOrResumeAllFromId(id: String, action: String = "pause") {

        val nodesToPause = mutableListOf<String>()

        Core.configurationCore.performActionOnNodesAtId(id) {
            val nodeId = it["Id"]
            // Nodes without an Id are skipped and so take no part in the steps below.
            if (nodeId != null) {
                nodesToPause.add(nodeId as String)
            }
        }

        nodesToPause.forEach {
            if (action == "pause") {
                Core.configurationCore.pauseChildChanges(it)
            } else {
                Core.configurationCore.resumeChildChanges(it)
            }
        }

        // A source targeted by several collected nodes receives pause or resume once per target.
        targets.forEach { target ->
            if (nodesToPause.contains(target.id)) {
                val source = sources[target.sourceName]
                if (source != null) {
                    if (action == "pause") {
                        source.pause()
                    } else {
                        source.resume()
                    }
                }
            }
        }

        // ConfigurationSource.id is compared with the collected node ids, so sources that read
        // from paused nodes are paused too.
        sources.forEach { (_, source) ->
            if (source is ConfigurationSource) {
                if (nodesToPause.contains(source.id)) {
                    if (action == "pause") {
                        source.pause()
                    } else {
                        source.resume()
                    }
                }
            }
        }

    }

    // Pause any sources targetting the passed in configuration id or further down the tree
    fun pauseAllFromId(id: String) {
        pauseOrResumeAllFromId(id, "pause")
    }

    // Resume any sources targetting the passed in configuration id or further down the tree
    fun resumeAllFromId(id: String) {
        pauseOrResumeAllFromId(id, "resume")
    }

    // Go through the targets and sources and push data into the targets
    fun deliver() {
        // Iterates over a copy, so changes to targets during delivery don't affect this pass.
        targets.toList().forEach { target ->
            val source = sources[target.sourceName]
            // Paused sources and sources without valid data are skipped. Their targets keep the
            // old lastHash, so a changed hash is still delivered after resume.
            if (source != null && source.status == DataVerseSource.Status.RESUMED && source.hasValidData()) {
                // lastHash starts at -1, so the first pass delivers unless the source hash is
                // itself -1.
                if (target.lastHash != source.hash) {
                    target.lastHash = source.hash
                    // Static data goes through copying and parameter substitution. Other sources
                    // pass their data to the target as is.
                    if (source is StaticSource) {
                        deliverStaticSource(target, source)
                    } else {
                        Core.configurationCore.updateConfigurationAtIdUnsafe(
                                target.id, mapOf(target.property to source.data))
                    }
                }
            }
        }
    }

    /**
     * The data is copied with copyList or copyMap before substitution, so replacements are made on
     * a copy and not on source.data itself. Scalar data is used as is.
     */
    fun deliverStaticSource(target: Target, source: StaticSource) {
        var data: Any?
        when (source.data) {
            is List<*> -> data = Core.configurationCore.copyList(source.data as List<Any>)
            is Map<*,*> -> data = Core.configurationCore.copyMap(source.data as Node)
            else -> data = source.data
        }

        // Substitutes any parameters into the data
        target.parameters?.let { parameters ->
            if (data is Map<*, *>) {
                var jsonString = Core.configurationCore.toJSON(data as Map<String, Any?>)
                parameters.forEach { (key, value) ->
                    jsonString = jsonString.replace("[${key}]", value.toString())
                }
                data = Core.platform.parseJSON(jsonString)
            }

            if (data is List<*>) {
                // A list is wrapped in a map because toJSON takes a Node, and it is unwrapped
                // after parsing.
                val wrapperNode: Node = mapOf("wrapper" to data)
                var jsonString = Core.configurationCore.toJSON(wrapperNode)
                parameters.forEach { (key, value) ->
                    jsonString = jsonString.replace("[${key}]", value.toString())
                }
                val processedWrapperNode = Core.platform.parseJSON(jsonString) as Node
                data = processedWrapperNode["wrapper"]
            }
        }

        Core.configurationCore.updateConfigurationAtIdUnsafe(
                target.id, mapOf(target.property to data))
    }

    /**
     * The status passed to a monitor handler together with a String.
     */
    enum class SourceMonitorStatus {
        SUCCEEDED,
        FAILED,
        CANCELLED
    }

    /**
     * Holds handlers for names that have no source yet, one per name. A later setMonitor call
     * replaces the earlier handler.
     */
    private val pendingSourceMonitor = mutableMapOf<String, (String, SourceMonitorStatus) -> Unit>()

    /**
     * Attaches the handler now if the source exists. Otherwise it is queued for importSource to
     * attach.
     */
    fun setMonitor(name: String, handler: (String, SourceMonitorStatus) -> Unit) {
        sources[name]?.let {
            it.monitorHandler = handler
        } ?: kotlin.run {
            pendingSourceMonitor[name] = handler
        }
    }

    /**
     * Unknown names are ignored silently, here and in lowerPriority.
     */
    fun raisePriority(name: String) {
        sources[name]?.priority = DataVerseSource.Priority.HIGH
    }

    fun lowerPriority(name: String) {
        sources[name]?.priority = DataVerseSource.Priority.LOW
    }

    /**
     * Unknown names are logged rather than ignored.
     */
    fun refreshWithParameters(name: String, parameters: Node) {
        sources[name]?.refreshWithParameters(parameters)
        if (sources[name] == null) {
            Core.errorLog("DataCore refreshWithParameters attempting refresh on unavailable source: " + name + " " + parameters)
        }
    }

    /**
     * lastHash holds the source hash last delivered, or -1 before the first delivery.
     */
    class Target(val id: String, val property: String, val sourceName: String, val parameters: Map<String, Any?>?) {
        var lastHash: Int = -1
    }

    /**
     * Logs each source with its hash and status and each target with its lastHash, then dumps the
     * subscribable nodes.
     */
    fun dumpDataVerse()
    {
        val stringBuilder = StringBuilder()
        stringBuilder.append("Sources:")
        stringBuilder.append('\n')

        for ((_, source) in sources) {
            stringBuilder.append("${source::class.simpleName}: ${source.name} ${source.hash} ${source.status}")
            stringBuilder.append('\n')
        }

        stringBuilder.append('\n')
        stringBuilder.append("Targets:")
        stringBuilder.append('\n')

        for (target in targets) {
            stringBuilder.append("${target.id} ${target.property} ${target.sourceName} ${target.lastHash}")
            stringBuilder.append('\n')
        }

        val result = stringBuilder.toString()
        Core.log(result)
        Core.configurationCore.dumpSubscribableNodes()
    }

    /**
     * Registering a name again replaces the earlier factory.
     */
    fun registerNativeProvider(name: String, factory: () -> NativeProvider) {
        nativeProviders[name] = factory
    }

    /**
     * Returns the factory, not an instance, or null if nothing is registered under that name.
     */
    fun instansiateNativeProvider(name: String): (() -> NativeProvider)? {
        return nativeProviders[name]
    }

    /**
     * Builds a source configuration map with placeholder entries for the static, native and
     * configuration types. commit passes the map to configurationCore but does not import the
     * source.
     */
    class SourceConfigurationBuilder(val name: String, val type: String) {
        private val source = mutableMapOf<String, Any>()

        init {
            when (type) {
                "static" -> {
                    addProperty("data", "data here")
                }
                "native" -> {
                    addParameters()
                }
                "configuration" -> {
                    addProperty("Id", "")
                    addProperty("Property", "")
                }
            }

            // name and type are written after the defaults for the type.
            source["name"] = name
            source["type"] = type
        }

        fun addHttpParameters() {
            source["http-parameters"] = mutableMapOf<String, Any>()
        }

        /**
         * Creates the http-parameters map on first use.
         */
        fun setHttpParameter(key: String, value: Any) {
            if (!source.containsKey("http-parameters")) {
                addHttpParameters()
            }
            // The cast throws if addProperty has already put something other than a map under
            // "http-parameters".
            val params = source["http-parameters"]!! as MutableMap<String, Any>
            params[key] = value
        }

        fun addParameters() {
            source["parameters"] = mutableMapOf<String, Any>()
        }

        fun setParameter(key: String, value: Any) {
            if (!source.containsKey("parameters")) {
                addParameters()
            }
            // Same cast rule for "parameters".
            val params = source["parameters"]!! as MutableMap<String, Any>
            params[key] = value
        }

        /**
         * This can overwrite any key, name and type included.
         */
        fun addProperty(key: String, value: Any) {
            source[key] = value
        }

        fun commit() {
            Core.getInstance().configurationCore.addDataSourceToConfiguration(source)
        }
    }
}
