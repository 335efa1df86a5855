/*
 * Keeps a lazily refreshed view of one module's configuration node and routes change notifications
 * from the configuration core to the module's UX and to registered property and node subscribers.
 * Construction records the module in Tracker and subscribes to the node's child changes. The first
 * notification builds the theme and translation helpers, resolves the module's theme keys and
 * translatable strings, and then calls ux.attached(). Later notifications mark the cached helper
 * dirty, act on a pending NavigateTo request, and pass changed properties on to subscribers. Each
 * configuration accessor refreshes the cache before reading, and detach() silences callbacks and
 * then unsubscribes everything on the core's loop.
 */
package com.velrotor.core

import com.velrotor.core.util.ThemeColor
import com.velrotor.core.util.ThemeEnum
import com.velrotor.core.util.ThemeFont
import com.velrotor.core.util.ThemePadding
import kotlin.random.Random
import kotlin.random.nextUInt

class ModuleLiveConfiguration(val moduleId: String, var ux: ApplicationCoreModuleUXInterface?): ConfigurationAccessor, ThemeAccessor, TranslationAccessor {
    /**
     * Set by every change notification and cleared by updateConfigurationHelper, so the helper is
     * rebuilt only after something has changed.
     */
    private var configurationHelperDirty = false
    /**
     * Placeholder holding only the Id; accessors see this until the first notification marks the
     * cache dirty.
     */
    private var configurationHelper: ConfigurationHelperMerging = ConfigurationHelperMerging(mapOf("Id" to moduleId))
    /**
     * The random suffix gives each instance created for the same moduleId its own subscription id.
     */
    private val subscriberId = "Module$moduleId${Random.nextInt()}"
    internal var translationHelper: TranslationHelper? = null
    /**
     * Becomes true on the first notification, and only then are the theme and translation helpers
     * created.
     */
    private var isReady = false
    /**
     * Every change callback checks this first, so notifications that arrive after detach() but
     * before the loop unsubscribes are ignored.
     */
    private var isDetached = false
    /**
     * Keyed by the generated subscriber id so that detach() can unsubscribe each node subscription
     * under the same id.
     */
    private val subscribedNodes = mutableMapOf<String, NodeSubscriber>()
    private val subscribedProperties = mutableListOf<PropertySubscriber>()
    /**
     * The fixed module keys come first, followed by any keys the UX adds. ux is read only here, so
     * a UX assigned after construction adds none.
     */
    private val moduleThemeProperties: List<String> =
        listOf(
            ThemeFont.MODULE_HEADER,
            ThemeColor.MODULE_HEADER,
            ThemeFont.MODULE_ACTION,
            ThemeColor.MODULE_ACTION_TEXT,
            ThemeColor.MODULE_BACKGROUND,
            ThemeColor.CARD_BACKGROUND,
            ThemeColor.CONTAINER_BACKGROUND,
            ThemeColor.MODULE_ACTION_BACKGROUND,
            ThemeColor.DIALOG_BACKGROUND,
            ThemePadding.CONTAINER_MODULE,
        ).map { it.key }+(ux?.themeProperties() ?: emptyList())

    init {
        // Recording the id before subscribing means a second live instance for the same module
        // gets logged.
        Tracker.attached(moduleId)
        Core.configurationCore.subscribeToChildChanges(moduleId, subscriberId) { updatedProperties ->
            if (isDetached) return@subscribeToChildChanges
            configurationHelperDirty = true
            // Only the first notification builds the helpers. Theme and translations resolve in
            // nested callbacks, so attached() runs only after both are ready. With a null ux the
            // helpers are still built but nothing is resolved.
            if (!isReady) {
                updateConfigurationHelper()
                isReady = true
                themeHelper = ThemeHelper(configurationHelper.configuration)
                translationHelper = TranslationHelper(configurationHelper.configuration)
                ux?.let { ux->
                    themeHelper?.resolveThemeUnsafe(moduleThemeProperties) {
                        translationHelper?.resolveTranslationUnsafe(ux.translatable()) {
                            ux.attached()
                        }
                    }
                }
            }
            // The helper is refreshed first because the dirty flag above only marks it stale. The
            // stored value must be a String or the cast throws.
            if (updatedProperties.contains("NavigateTo")) {
                updateConfigurationHelper()
                this.configurationHelper.getProperty("NavigateTo")?.let { nodeId ->
                    this.ux?.navigateTo(nodeId as String)
                    // Clear the request so the navigation is only performed once
                    Core.configurationCore.updateConfigurationAtId(moduleId, mapOf("NavigateTo" to null))
                }
            }
            // NavigateTo is filtered out so subscribers never see the internal key. Example:
            // updated [NavigateTo, Title] with subscribers listing [Title, Color] gives
            // subsChanged {Title}.
            if (subscribedProperties.isNotEmpty()) {
                val internal = listOf("NavigateTo")
                val actualUpdatedProperties = updatedProperties.filter { !internal.contains(it) }
                val allSubscribedProperties = subscribedProperties.flatMap { it.properties }
                val subsChanged: Set<String>  = actualUpdatedProperties.intersect(allSubscribedProperties)
                if (subsChanged.isNotEmpty()) {
                    // Subscribers are split by rawValues so that copyAsValue and copyMap each run
                    // at most once per notification, and only when some subscriber needs that
                    // form.
                    Core.configurationCore.configurationWithId(moduleId)?.let { config ->
                        subscribedProperties.filter { !it.rawValues }.let { subs ->
                            if (subs.isNotEmpty()) {
                                val valuesObject = Core.configurationCore.copyAsValue(config)
                                @Suppress("UNCHECKED_CAST")
                                (valuesObject as? Map<String, Any?>)?.let { values->
                                    updatePropertySubscribers(subs, actualUpdatedProperties, values)
                                }
                            }
                        }
                        subscribedProperties.filter { it.rawValues }.let { subs ->
                            if (subs.isNotEmpty()) {
                                (Core.configurationCore.copyMap(config))?.let { values ->
                                    updatePropertySubscribers(subs, actualUpdatedProperties, values)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * For each subscriber whose properties intersect the changed list, the map holds every value
     * the subscriber lists, not just the changed ones. Keys pass through
     * getPropertyForOptionProperty first. Example: properties [Title, Color], changed [Title],
     * values {Title, Color, Other} gives callback([Title], helper with Title and Color). The
     * callback is skipped when the map is empty.
     */
    fun updatePropertySubscribers(
        subscribers: List<PropertySubscriber>,
        properties: List<String>,
        values: Map<String, Any?>
    ) {
        subscribers.forEach { sub ->
            properties.intersect(sub.properties).let { changedProps ->
                if (changedProps.isNotEmpty()) {
                    val map = mutableMapOf<String, Any?>()
                    values.forEach { (key, value) ->
                        val property = Core.configurationCore.getPropertyForOptionProperty(key)
                        if (sub.properties.contains(property)) map[property] = value
                    }
                    if (map.isNotEmpty()) {
                        sub.callback(
                            changedProps.toList(),
                            ConfigurationHelper(map)
                        )
                    }
                }
            }
        }
    }

    /**
     * Rebuilds from the node's current configuration. If the node is missing, it falls back to the
     * Id-only placeholder. The flag is cleared in both cases.
     */
    fun updateConfigurationHelper() {
        if (configurationHelperDirty) {
            Core.configurationCore.configurationWithId(moduleId)?.let {
                configurationHelper = ConfigurationHelperMerging(it)
            } ?: run {
                configurationHelper = ConfigurationHelperMerging(mapOf("Id" to moduleId))
            }
            configurationHelperDirty = false
        }
    }

    /**
     * rawValues selects the copyMap form of the values instead of copyAsValue.
     */
    data class PropertySubscriber(
        val properties: List<String>,
        val rawValues: Boolean,
        val callback: (changedProperties: List<String>, config: ConfigurationHelper) -> Unit,
    )

    /**
     * Subscriptions are only added, never removed, and take effect from the next module
     * notification.
     */
    fun subscribeToProperties(properties: List<String>, callback: (changedProperties: List<String>, config: ConfigurationHelper) -> Unit) {
        subscribedProperties.add(PropertySubscriber(properties = properties, rawValues = false, callback = callback))
    }

    /**
     * Same as subscribeToProperties, except the callback receives the copyMap form of the
     * configuration.
     */
    fun subscribeToRawProperties(properties: List<String>, callback: (changedProperties: List<String>, config: ConfigurationHelper) -> Unit) {
        subscribedProperties.add(PropertySubscriber(properties = properties, rawValues = true, callback = callback))
    }

    data class NodeSubscriber(
        val nodeId: String,
        val properties: List<String>,
        val callback: (nodeId: String, changedProperties: List<String>, config: ConfigurationHelper) -> Unit,
    )

    /**
     * The random part of the id lets the same node be subscribed more than once, with each
     * subscription kept separately in subscribedNodes. As with module properties, the callback
     * gets every listed property's current value plus the changed subset, and it is skipped when
     * no listed value exists.
     */
    fun subscribeToNode(nodeId: String, properties: List<String>, callback: (moduleNodeId: String, changedProperties: List<String>, config: ConfigurationHelper) -> Unit) {
        val nodeSubscriberId = "modsub_${moduleId}_${nodeId}_${Random.nextUInt()}"
        subscribedNodes[nodeSubscriberId] = NodeSubscriber(nodeId = nodeId, properties = properties, callback = callback)
        Core.configurationCore.subscribeToChildChanges(nodeId, nodeSubscriberId) { updatedProperties ->
            if (isDetached) return@subscribeToChildChanges
            subscribedNodes[nodeSubscriberId]?.let { sub ->
                updatedProperties.intersect(sub.properties).let { changedProps ->
                    if (changedProps.isNotEmpty()) {
                        Core.configurationCore.configurationWithId(nodeId)?.let { config ->
                            val changes = mutableMapOf<String, Any?>()
                            @Suppress("UNCHECKED_CAST")
                            val values = Core.configurationCore.copyAsValue(config) as? Map<String, Any?>
                            values?.forEach { (key, value) ->
                                val property = Core.configurationCore.getPropertyForOptionProperty(key)
                                if (sub.properties.contains(property)) changes[property] = value
                            }
                            if (changes.isNotEmpty()) {
                                sub.callback(nodeId, changedProps.toList(), ConfigurationHelper(changes))
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * ux is cleared and the flag set at once, so no further callbacks or navigation reach the UX.
     * The unsubscriptions run later on the core's loop, while Tracker is updated immediately.
     */
    fun detach() {
        ux = null
        isDetached = true
        Core.configurationCore.runOnLoop {
            Core.configurationCore.unsubscribeToChildChanges(moduleId, subscriberId)
            Core.configurationCore.clearInternalState(moduleId, listOf("configured"))
            // Each node subscription is unsubscribed under the id it was registered with in
            // subscribeToNode.
            subscribedNodes.forEach { entry ->
                subscribedNodes[entry.key]?.let { nodeSubscriber ->
                    Core.configurationCore.unsubscribeToChildChanges(nodeSubscriber.nodeId, entry.key)
                }
            }
        }
        Tracker.detached(moduleId)
    }

    /**
     * This and every configuration accessor below call updateConfigurationHelper first, so a read
     * after a notification sees the node's current values.
     */
    override fun hasProperty(key: String): Boolean {
        updateConfigurationHelper()
        return this.configurationHelper.hasProperty(key)
    }

    override fun listProperties(): List<String> {
        updateConfigurationHelper()
        return this.configurationHelper.listProperties()
    }

    override fun listPropertiesInOrder(): List<String> {
        updateConfigurationHelper()
        return this.configurationHelper.listPropertiesInOrder()
    }

    /**
     * The result arrives through the callback rather than as a return value.
     */
    fun getInheritedProperty(key: String, result: (Any?) -> Unit) {
        updateConfigurationHelper()
        this.configurationHelper.getInheritedProperty(key, result)
    }

    fun getInheritedProperties(keys: List<String>, result: (Map<String, Any?>) -> Unit) {
        updateConfigurationHelper()
        this.configurationHelper.getInheritedProperties(keys, result)
    }

    override fun getProperty(key: String): Any? {
        updateConfigurationHelper()
        return configurationHelper.getProperty(key)
    }

    override fun getPropertyString(key: String, default: String): String {
        updateConfigurationHelper()
        return configurationHelper.getPropertyString(key, default)
    }

    override fun getPropertyStringOrNull(key: String): String? {
        updateConfigurationHelper()
        return configurationHelper.getPropertyStringOrNull(key)
    }

    override fun getPropertyInt(key: String, defaultValue: Int): Int {
        updateConfigurationHelper()
        return configurationHelper.getPropertyInt(key, defaultValue)
    }

    override fun getPropertyIntOrNull(key: String): Int? {
        updateConfigurationHelper()
        return configurationHelper.getPropertyIntOrNull(key)
    }

    override fun getPropertyBoolean(key: String, defaultValue: Boolean): Boolean {
        updateConfigurationHelper()
        return configurationHelper.getPropertyBoolean(key, defaultValue)
    }

    override fun getPropertyBooleanOrNull(key: String): Boolean? {
        updateConfigurationHelper()
        return configurationHelper.getPropertyBooleanOrNull(key)
    }

    override fun getList(key: String): List<Any?> {
        updateConfigurationHelper()
        return configurationHelper.getList(key)
    }

    override fun getListOrNull(key: String): List<Any?>? {
        updateConfigurationHelper()
        return configurationHelper.getListOrNull(key)
    }

    override fun getMap(key: String): Map<String, Any?> {
        updateConfigurationHelper()
        return configurationHelper.getMap(key)
    }

    override fun getMapOrNull(key: String): Map<String, Any?>? {
        updateConfigurationHelper()
        return configurationHelper.getMapOrNull(key)
    }

    override fun getNavigation(key: String): Navigation {
        updateConfigurationHelper()
        return configurationHelper.getNavigation(key)
    }

    override fun getConfigurationHelper(key: String): ConfigurationHelper {
        updateConfigurationHelper()
        return configurationHelper.getConfigurationHelper(key)
    }

    override fun toConfiguration(): Map<String, Any?> {
        updateConfigurationHelper()
        return configurationHelper.toConfiguration()
    }

    /**
     * Stays null until the first notification. Until then theme getters return null, an empty map
     * or 0, and resolveTheme never calls its callback.
     */
    private var themeHelper: ThemeHelper? = null

    override fun resolveTheme(
        keys: List<String>,
        callback: () -> Unit,
    ) {
        themeHelper?.resolveTheme(keys, callback)
    }

    override fun resolveThemeEnum(keys: List<ThemeEnum>, callback: () -> Unit) {
        // Enum keys are turned into their string keys and resolved like resolveTheme.
        themeHelper?.resolveTheme(keys.map{it.key}, callback)
    }

    override fun getThemeColor(key: String): String? {
        return themeHelper?.getThemeColor(key)
    }

    override fun getThemeColor(key: ThemeColor): String? {
        return themeHelper?.getThemeColor(key)
    }

    override fun getThemeFont(
        fontKey: String,
        colorKey: String,
    ): Map<String, String?> {
        // An empty map stands for both "no helper yet" and "helper returned nothing".
        return themeHelper?.getThemeFont(fontKey, colorKey) ?: emptyMap()
    }

    override fun getThemeFont(
        fontKey: ThemeFont,
        colorKey: ThemeColor,
    ): Map<String, String?> {
        return themeHelper?.getThemeFont(fontKey, colorKey) ?: emptyMap()
    }

    override fun getThemeMargin(key: String): Int {
        return themeHelper?.getThemeMargin(key) ?: 0
    }

    override fun getThemeMargin(key: ThemePadding): Int {
        return themeHelper?.getThemeMargin(key) ?: 0
    }

    /**
     * Returns the key itself before the translation helper exists or when the helper gives null.
     */
    override fun translate(key: String): String {
        return translationHelper?.translate(key) ?: key
    }

    /**
     * Goes through toConfiguration, so printing also refreshes a dirty cache.
     */
    override fun toString(): String {
        return Core.configurationCore.prettyPrintConfiguration(this.toConfiguration())
    }

    /**
     * A process-wide list of attached module ids that allows duplicates. Attaching twice logs but
     * still adds, and detached removes only one occurrence. Example: attach A twice and detach
     * once, and tracking() still returns 1.
     */
    companion object Tracker {
        val liveModules = mutableListOf<String>()

        fun attached(moduleId: String) {
            if (liveModules.contains(moduleId)) {
                Core.log("ModulesLiveConfiguration attaching already attached module: $moduleId")
            }
            liveModules.add(moduleId)
        }

        fun detached(moduleId: String) {
            if (!liveModules.contains(moduleId)) {
                Core.errorLog("ModulesLiveConfiguration detaching already detached module: $moduleId")
            }
            liveModules.remove(moduleId)
        }

        fun tracking(): Int {
            return liveModules.size
        }

        fun dump(): String {
            return "Attached modules: ${liveModules}"
        }
    }
}
