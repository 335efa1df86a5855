/*
 * Checks whether the stored default credentials grant access to a publication by calling a remote
 * authenticate endpoint, and keeps successful answers in a short-lived in-memory cache keyed by
 * publication and credentials. The public entry points wait for the configuration's next clean
 * loop and load the default credentials on a background coroutine. They then either answer from
 * the cache or look up the device id and run the HTTP fetch. Asynchronous results reach callers
 * through callbacks. Credentials live in configuration as a reversed JSON string, read through
 * CredentialsConfiguration and written back with updateConfiguration.
 */
package com.velrotor.core

import com.velrotor.core.publication.PublicationKey
import com.velrotor.core.serverapi.Authenticate
import com.velrotor.core.serverapi.JsonFetcher
import com.velrotor.core.util.DecodedJsonUtil
import com.velrotor.core.util.JsonUtil
import com.velrotor.core.util.UrlUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

class ValidationCore {
    /**
     * Coroutines started here are not tied to any caller's lifecycle, so a callback may run after
     * the caller has gone away.
     */
    private val scope = CoroutineScope(Dispatchers.Default)
    private val httpParameters = HttpCore.HttpParameters(
        mapOf(
            "accepted-staleness" to 30,
            "max-staleness" to 600,
            "cache-policy" to "live"
        )
    )
    /**
     * Parses each body into an Authenticate.Response, which the success handler in validate
     * receives as it.
     */
    private val authenticateJsonFetcher = JsonFetcher(
        Authenticate.Response::parse,
        httpParameters,
        requestPriority = HttpCore.Priority.HIGH,
        logPrefix = "AuthenticateFetcher"
    )

    /**
     * Being an object, the cache is shared by every ValidationCore instance in the process.
     */
    private object AuthenticateResponseCache {
        data class CacheEntry(
            val timestamp: Instant,
            val response: Authenticate.Response
        ) {
            constructor(response: Authenticate.Response): this(Clock.System.now(), response);
        }
        // A data class, so two keys match when the publication key and every credential field,
        // custom fields included, are equal.
        data class CacheKey(
            val publicationKey: PublicationKey,
            val credentials: Credentials
        );

        private val cacheMap = mutableMapOf<CacheKey, CacheEntry>()
        // Guards cacheMap, since callers run on Dispatchers.Default threads and may overlap.
        private val cacheMapMutex = Mutex()

        /** Time out of cache entries, in seconds */
        const val TIMEOUT = 60;

        suspend fun putResponse(
            publicationKey: PublicationKey,
            credentials: Credentials,
            response: Authenticate.Response
        ) {
            val key = CacheKey(publicationKey, credentials);
            // The timestamp is taken here, when the entry is built, so freshness is counted from
            // when putResponse runs.
            val entry = CacheEntry(response)
            cacheMapMutex.withLock {
                cacheMap[key] = entry
            }
        }

        suspend fun getFreshResponseOrNull(
            publicationKey: PublicationKey,
            credentials: Credentials
        ): Authenticate.Response? {
            val key = CacheKey(publicationKey, credentials);
            val entry = cacheMapMutex.withLock {
                cacheMap[key]
            }
            if(entry == null) {
                return null;
            }

            // Example: an entry stored at epoch second 1000 is returned while now is below 1060;
            // at 1060 or later it counts as expired.
            if((entry.timestamp.epochSeconds + TIMEOUT) > Clock.System.now().epochSeconds) {
                return entry.response;
            } else {
                // Expired entries are dropped on read, so a later lookup misses straight away
                // without comparing times again.
                cacheMapMutex.withLock {
                    cacheMap.remove(key)
                };
                return null;
            }
        }

        // Uses the same expiry rule as getFreshResponseOrNull, with <= as its inverse, so both
        // agree on which entries are stale.
        suspend fun cleanup() {
            val now = Clock.System.now().epochSeconds
            // Iterate over a snapshot, as expired entries are removed from the map along the way
            for(entry in cacheMap.entries.toList()) {
                val key = entry.key
                if((entry.value.timestamp.epochSeconds + TIMEOUT) <= now) {
                    cacheMapMutex.withLock {
                        cacheMap.remove(key)
                    }
                }
            }
        }
    }

    /**
     * Yields null when there is no response, letting callers tell "not checked" apart from
     * "rejected".
     */
    fun validatedOrNull(response: Authenticate.Response?): Boolean?
        = response?.successful;

    fun validatedOrFalse(response: Authenticate.Response?): Boolean
        = validatedOrNull(response) ?: false;

    /** Checks for the presence of a valid Authenticate call response in the cache, initiating a
     * new Authenticate call if not present. */
    fun validateCached(publicationKey: PublicationKey, callback: (validated: Boolean) -> Unit) {
        // Everything runs inside the loader callback, so neither the cache lookup nor the network
        // call starts before the next clean loop.
        loadDefaultCredentialsOnNextCleanLoop { credentials ->
            val cachedResponse = AuthenticateResponseCache.getFreshResponseOrNull(publicationKey, credentials);
            if(cachedResponse == null) {
                Core.log("Authenticate response not cached.")
                // A cache miss goes to the network. Only successful responses are cached, so a
                // rejected login is retried on every call.
                validate(publicationKey, credentials, callback = callback);
            } else {
                Core.log("Authenticate response is cached.")
                callback(cachedResponse.successful);
            }
        }
    }

    fun validate(
        publicationKey: PublicationKey,
        callback: (validated: Boolean) -> Unit
    ) {
        // Unlike validateCached, this always skips the cache, but a successful result still
        // refreshes it.
        loadDefaultCredentialsOnNextCleanLoop { credentials ->
            validate(publicationKey, credentials = credentials, callback = callback);
        }
    }

    private suspend fun validate(
        publicationKey: PublicationKey,
        credentials: Credentials,
        callback: (Boolean) -> Unit
    ) {
        // The device id is fetched before the request is built because it is a required query
        // parameter.
        DeviceCore.getUdidSuspending { udid ->
            validate(publicationKey, credentials, udid, callback)
        }
    }

    private fun validate(
        publicationKey: PublicationKey,
        credentials: Credentials,
        udid: String,
        callback: (Boolean) -> Unit
    ) {
        // Filter out null values.
        val customFields = credentials.customFields
            ?.filterValues { value -> value != null } as Map<String, String>?
            ?: mapOf()

        // Missing credential fields are sent as empty strings. Map.plus lets later maps win on
        // duplicate keys, so a custom field named "email" replaces the username, and the build
        // parameters override both.
        val reqParameters = mapOf(
            "customer" to publicationKey.customer,
            "catalog" to publicationKey.catalog.toString(),
            "email" to (credentials.username ?: ""),
            "password" to (credentials.password ?: ""),
            "subscription" to (credentials.subscription ?: ""),
            "voucher" to (credentials.voucher ?: ""),
            "udid" to udid,
            "model" to Core.applicationBuild.vlPlatform
        ) + customFields + Core.applicationBuild.allVlParametersMap;

        val url = "https://device.publisher.example/authenticate/authenticate.php?" +
                UrlUtil.mapAsQueryString(reqParameters);
        // The query string carries the password, so only the address is logged
        Core.log("Authenticate URL: ${url.substringBefore('?')}");

        // The first lambda handles a parsed response, including a rejected one. The second lambda
        // handles fetch failure, which is reported as false and never cached.
        authenticateJsonFetcher.fetch(url, {
            Core.log("Authenticate call succeeded");

            // Clears the statistics access type on rejection, so a previous user's value is not
            // left in place.
            if(!it.successful) {
                StatisticsContext.sAuthenticationUserdataAccessType = null
            } else {
                StatisticsContext.sAuthenticationUserdataAccessType = it.userData?.accessType
            }
            // Cached under the exact credentials sent, so changing any credential field misses the
            // cache.
            if(it.successful) {
                AuthenticateResponseCache.putResponse(publicationKey, credentials, it)
            }
            callback(it.successful)
        }, {
            Core.log("Authenticate call failed");

            callback(false)
        });
    }


    /**
     * A read-only lookup that never triggers a network call; it yields null when the entry is
     * missing or has expired.
     */
    fun getCachedAuthenticateResponseOrNull(publicationKey: PublicationKey, callback: (response: Authenticate.Response?) -> Unit) {
        loadDefaultCredentialsOnNextCleanLoop { credentials ->
            val cachedResponse = AuthenticateResponseCache.getFreshResponseOrNull(publicationKey, credentials)
            callback(cachedResponse)
        }
    }

    /**
     * The safe cast yields null for any response that is not the successful subtype.
     */
    fun getCachedSuccessfulAuthenticateResponseOrNull(publicationKey: PublicationKey, callback: (response: Authenticate.SuccessfulResponse?) -> Unit) {
        getCachedAuthenticateResponseOrNull(publicationKey) { response ->
            callback(response as? Authenticate.SuccessfulResponse);
        }
    }

    fun getCachedValidatedOrNull(publicationKey: PublicationKey, callback: (isValidated: Boolean?) -> Unit) {
        getCachedAuthenticateResponseOrNull(publicationKey) { response ->
            callback(validatedOrNull(response))
        }
    }

    /**
     * A missing or expired cache entry reads as false, so this cannot distinguish "unknown" from
     * "rejected".
     */
    fun getCachedValidatedOrFalse(publicationKey: PublicationKey, callback: (isValidated: Boolean) -> Unit) {
        getCachedAuthenticateResponseOrNull(publicationKey) { response ->
            callback(validatedOrFalse(response))
        }
    }


    /**
     * Order: wait for the clean loop, then launch on scope, then load credentials, then run
     * callback. The callback is suspend so it can use the cache mutex.
     */
    private fun loadDefaultCredentialsOnNextCleanLoop(callback: suspend (credentials: Credentials) -> Unit) =
        Core.configurationCore.runOnNextCleanLoop {
            scope.launch {
                // loadDefaultOrInit never returns null, so the callback always gets credentials,
                // possibly all null fields.
                val credentials = CredentialsConfiguration.loadDefaultOrInit().credentials
                callback(credentials)
            }
        }


    /**
     * Fields are mutable and nullable; a null field is left out of the serialized form.
     */
    data class Credentials(
        var username: String? = null,
        var subscription: String? = null,
        var password: String? = null,
        var voucher: String? = null,
        var customFields: Map<String, String?>? = null
    ) {
        companion object {
            /**
             * Reverses the stored string to recover JSON. If parsing yields null, an all-null
             * Credentials is returned rather than an error.
             */
            fun unserializeEncrypted(encrypted: String): Credentials {
                val jsonString = encrypted.reversed()
                val credentials = Credentials()
                (Core.platform.parseJSON(jsonString))
                    ?.let { parsedCredentials ->
                        credentials.username =
                            parsedCredentials["username"]?.let { DecodedJsonUtil.expectString(it) }
                        credentials.subscription =
                            parsedCredentials["subscription"]?.let { DecodedJsonUtil.expectString(it) }
                        credentials.password =
                            parsedCredentials["password"]?.let { DecodedJsonUtil.expectString(it) }
                        credentials.voucher =
                            parsedCredentials["voucher"]?.let { DecodedJsonUtil.expectString(it) }
                        // Keeps only String keys whose values are null or String, so wrongly typed
                        // custom entries are silently dropped instead of failing.
                        credentials.customFields =
                            parsedCredentials["customFields"]?.let { customFieldsData ->
                                DecodedJsonUtil.expectMap(
                                    customFieldsData
                                ).filterKeys { it is String }
                                    .filterValues { it == null || it is String }
                                    .mapKeys { (key, _) -> key as String }.mapValues { (_, value) ->
                                        value as String?
                                    }
                            }
                    }
                return credentials
            }

            /**
             * Turns any exception from unserializeEncrypted into a logged error and a null result.
             */
            fun unserializeEncryptedOrNull(encrypted: String): Credentials? {
                try {
                    return unserializeEncrypted(encrypted)
                } catch(e: Exception) {
                    Core.errorLog("*** Caught exception while unserializing encrypted credentials string:\n${e.stackTraceToString()}")
                    return null
                }
            }
        }

        /**
         * The exact inverse of unserializeEncrypted: encode only the non-null fields as JSON, then
         * reverse the string.
         */
        fun serializeEncrypted(): String {
            val serializedMap = mutableMapOf<String, Any>()
            username?.let { serializedMap["username"] = it }
            subscription?.let { serializedMap["subscription"] = it }
            password?.let { serializedMap["password"] = it }
            voucher?.let { serializedMap["voucher"] = it }
            customFields?.let { serializedMap["customFields"] = it }
            return JsonUtil.encodeMap(serializedMap).reversed()
        }
    }

    /**
     * Binds credentials to the configuration node they are read from and written back to.
     */
    class CredentialsConfiguration(
        val nodeId: String,
        val credentials: Credentials,
    ) {
        companion object {
            const val NODE_PROPERTY: String = "Credentials"
            const val DEFAULT_NODE_ID: String = "GlobalUserPreferences"

            /**
             * Returns null when the node has no string value; exceptions from parsing still reach
             * the caller.
             */
            fun loadDefault(): CredentialsConfiguration? = loadFromNode(DEFAULT_NODE_ID)
            /**
             * Never returns null and never throws for parse errors, which makes it the loader used
             * by validation.
             */
            fun loadDefaultOrInit(): CredentialsConfiguration = loadFromNodeOrInit(DEFAULT_NODE_ID)

            fun loadFromNode(nodeId: String): CredentialsConfiguration? {
                val credentialsPropertyPath = "$nodeId.$NODE_PROPERTY"
                // Any non-string value, including a missing one, is logged and treated as absent.
                return when(val data = Core.configurationCore.valueAtPath(credentialsPropertyPath)) {
                    is String -> CredentialsConfiguration(nodeId, Credentials.unserializeEncrypted(data))
                    else -> {
                        Core.errorLog("*** No string found on node path $credentialsPropertyPath. Got $data");
                        null
                    }
                }
            }

            /**
             * Both the absent case and a thrown exception fall back to empty credentials on the
             * same node id, so a later updateConfiguration overwrites the bad data.
             */
            fun loadFromNodeOrInit(nodeId: String): CredentialsConfiguration {
                return try {
                    loadFromNode(nodeId)
                        ?: CredentialsConfiguration(nodeId, Credentials())
                } catch (e: Exception) {
                    Core.errorLog("*** Caught exception while loading credentials from node id $nodeId:\n${e.stackTraceToString()}")
                    CredentialsConfiguration(nodeId, Credentials())
                }
            }
        }

        /**
         * Writes the same serialized string to the live configuration and to persistent state, so
         * both stay in step after a change.
         */
        fun updateConfiguration() {
            val encryptedCredentials = credentials.serializeEncrypted()
            Core.configurationCore.updateConfigurationAtId(nodeId, mapOf(NODE_PROPERTY to encryptedCredentials));
            Core.configurationCore.setPersistentState(nodeId, NODE_PROPERTY, encryptedCredentials);
        }
    }
}
