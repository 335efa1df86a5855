/*
 * Forwards statistics events from the core statistics system to Firebase Analytics, and copies
 * several of them to the two Owa trackers. On construction it subscribes itself to
 * Core.statisticsCore for a fixed set of event names and sets default Firebase user properties,
 * including a per-install device ID kept in shared preferences. Each incoming event map is routed
 * by its "vl_event" value to a track method. Most track methods look up publication data (and, for
 * article ends, article data) through callbacks, build a Bundle from the looked-up data and the
 * event values, and log it under the same event name. Event values that are absent become "N/A"
 * through getEventMapString, and removeTracker ends the subscription.
 */
package com.velrotor.hybrid.statistics

import android.content.Context
import android.content.SharedPreferences
import androidx.core.os.bundleOf
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.velrotor.core.Core
import com.velrotor.core.StatisticsContext
import com.velrotor.core.StatisticsCoreInterface
import com.velrotor.core.publication.FullPublicationData
import com.velrotor.core.publication.PublicationKey
import com.velrotor.hybrid.module.owa.OwaNoConsentTracking
import com.velrotor.hybrid.module.owa.OwaWithConsentTracking
import java.math.BigInteger
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.UUID

/**
 * The context is used only to open the app preference file, both for the prefs field and again in
 * setDefaultUserProperties.
 */
class FirebaseTracker(val context: Context) : StatisticsCoreInterface {

    /**
     * Private preference file named APP_PREFERENCES_NAME; it holds the device ID under
     * PREF_UNIQUE_ID and is also read for the "registration_id" push token.
     */
    protected val prefs: SharedPreferences = context.getSharedPreferences(APP_PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * Firebase.analytics gives the default Analytics instance, and every track method and user
     * property call goes through this one field.
     */
    internal val firebaseAnalytics: FirebaseAnalytics = Firebase.analytics

    /* objects for userProperties */
    private val userId: String = "000000-0000-000000-0000-000000"
    /**
     * Sent as the vl_value_user_id_source user property and fixed to the CLIENT_TYPE constant.
     */
    private val userIdSource: String = CLIENT_TYPE

    // Returns the stored URL-encoded MD5 hash of a random UUID, generating and storing it on first use
    var deviceId: String
        @Synchronized get() {
            // A null result means no ID has been stored yet; once one is stored, every later call
            // returns that stored value unchanged.
            var generatedId: String? = prefs.getString(PREF_UNIQUE_ID, null)
            if (generatedId == null) {
                // md5 of a random UUID string gives 32 lowercase hex characters, or the input's
                // decimal hashCode if MD5 is unavailable.
                val deviceIdMd5 = md5(UUID.randomUUID().toString())
                // URLEncoder leaves hex digits, decimal digits and a minus sign as they are, so
                // for either md5 result the encoded text equals the hash text.
                generatedId = URLEncoder.encode(deviceIdMd5, StandardCharsets.UTF_8.name())
                // Assigning the property goes through the setter below, so this persists the
                // encoded hash, which the local generatedId also holds.
                deviceId = generatedId
                Core.log("Storing new device id $deviceIdMd5")
            }
            // generatedId is non-null on both paths at this point, so the !! cannot throw here.
            return generatedId!!
        }
        set(id) {
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so a read right after this call already sees the new ID.
            prefs.edit().putString(PREF_UNIQUE_ID, id).apply()
        }

    /**
     * Hashes the input's UTF-8 bytes with MD5 and returns the digest as a lowercase hex string of
     * exactly 32 characters.
     */
    fun md5(input: String): String {
        return try {
            // Static getInstance method is called with hashing MD5
            val md: MessageDigest = MessageDigest.getInstance("MD5")
            // digest() method is called to calculate message digest
            //  of an input digest() return array of byte
            val messageDigest: ByteArray = md.digest(input.toByteArray())
            // Convert byte array into signum representation
            val no = BigInteger(1, messageDigest)
            // Convert message digest into hex value
            var hashtext = no.toString(16)
            // BigInteger.toString drops leading zeros: a digest starting with bytes 0x00 0x1a
            // prints as "1a..." with 30 characters, and this loop prepends two zeros to restore
            // 32.
            while (hashtext.length < 32) {
                hashtext = "0$hashtext"
            }
            hashtext
        } catch (e: NoSuchAlgorithmException) {
            // In this branch the result is the decimal hashCode of the input, which is shorter
            // than 32 characters and may start with a minus sign.
            Core.log("MD5 not available")
            ""+input.hashCode()
        }
    }

    /**
     * Runs after the prefs and firebaseAnalytics initializers above, so both exist before
     * setDefaultUserProperties uses them. The subscribed names are the same twelve that callEvent
     * handles, so a new event type needs an entry in both places.
     */
    init {
        Core.log("FirebaseTracker - init")

        /* add local tracker to core */
        Core.statisticsCore.addTrackerToStackAndSubscribeToEvents(
            this, listOf(
                "vl_event_download",
                "vl_event_publication",
                "vl_event_page",
                "vl_event_article_end",
                "vl_event_audio_end",
                "vl_event_podcast_end",
                "vl_event_search",
                "vl_event_interstitial_impression",
                "vl_event_interstitial_click",
                "vl_event_hotspot_impression",
                "vl_event_hotspot_click",
                "vl_event_module_interaction"
            )
        )

        // Reading deviceId here creates and stores the device ID on the first launch, so the first
        // client_id sent is the same stored hash.
        setDefaultUserProperties()
    }

    /**
     * Sets the user properties that Firebase attaches to the events logged afterwards; it is
     * called once, from init.
     */
    private fun setDefaultUserProperties() {
        /* add user properties from vl core to firebase */

        firebaseAnalytics.setUserProperty("vl_value_client", "Android")
        // The version and app id are fixed literals here, not read from the installed package.
        firebaseAnalytics.setUserProperty("vl_value_version", "15.17.2.2")
        firebaseAnalytics.setUserProperty("vl_value_app_id", "com.example.reader.android")

        firebaseAnalytics.setUserProperty("vl_value_user_id", userId)
        firebaseAnalytics.setUserProperty("vl_value_user_id_source", userIdSource)
        // This is the same stored value that later reads of deviceId return, so the client id
        // stays constant for the install.
        firebaseAnalytics.setUserProperty("vl_value_client_id", deviceId)

        // This local prefs shadows the field but opens the same file with the same mode, so it
        // reads the same stored values.
        val prefs = context.getSharedPreferences(APP_PREFERENCES_NAME, Context.MODE_PRIVATE);
        // When no token has been stored, the empty-string default is what gets passed as the
        // property value.
        val pushToken = prefs.getString("registration_id", "");
        firebaseAnalytics.setUserProperty("vl_value_push_token", pushToken);
    }

    /**
     * Lets other code overwrite any of the properties set above, or add a new one, through the
     * same Firebase call.
     */
    fun updateDefaultUserProperty(property: String, value: String) {
        firebaseAnalytics.setUserProperty(property, value)
    }

    /**
     * Entry point called by the statistics core for each subscribed event; the map carries the
     * event name under "vl_event" and its values under the other keys.
     */
    override fun event(eventMap: Map<String, Any?>) {
        Core.log("FirebaseTracker - event: $eventMap")

        // If "vl_event" is absent or null, the run block logs the error and yields Unit, and the
        // outer return leaves event() without tracking anything.
        val event: String = eventMap["vl_event"] as String? ?: return run {
            Core.log("FirebaseTracker - error - no event to log")
            return@run
        }
        // The cast only changes the static type; values may still be null at runtime, and
        // getEventMapString and the key getters read them through nullable access.
        callEvent(event, eventMap as Map<String, Any>)
    }

    private fun callEvent(event: String, eventMap: Map<String, Any>) {
        // The when has no else branch, so an event name outside the twelve handled here is dropped
        // without any log.
        when (event) {
            "vl_event_download"  -> trackDownload(event, eventMap)
            "vl_event_publication"  -> trackPublication(event, eventMap)
            "vl_event_page"  -> trackPage(event, eventMap)
            "vl_event_article_end"  -> trackArticleEnd(event, eventMap)
            "vl_event_audio_end"  -> trackAudioEnd(event, eventMap)
            "vl_event_podcast_end"  -> trackPodcastEnd(event, eventMap)
            "vl_event_search"  -> trackSearch(event, eventMap)
            "vl_event_interstitial_impression"  -> trackInterstitialImpression(event, eventMap)
            "vl_event_interstitial_click"  -> trackInterstitialClick(event, eventMap)
            "vl_event_hotspot_impression"  -> trackHotspotImpression(event, eventMap)
            "vl_event_hotspot_click"  -> trackHotspotClick(event, eventMap)
            "vl_event_module_interaction"  -> trackModuleInteraction(event, eventMap)
        }
    }

    /**
     * Needs a publication key and otherwise returns without logging. It is the only
     * publication-based tracker that still fills its fields when the lookup finds nothing, so a
     * download is always reported once a key is present.
     */
    fun trackDownload(event: String, eventMap: Map<String, Any>) {
        /* lookup publicationData */
        val publicationKey = getPublicationKey(eventMap) ?: return
        Core.publicationCore.lookupPublicationData(publicationKey) { publicationData ->

            /* construct rl tracker data */
            val bundle = bundleOf()

            // Fallback: customer and catalog come from the key itself, while folder id, title and
            // date come from the event map, as "N/A" where absent.
            if (publicationData == null) {
                bundle.putString("vl_value_publication_customer", publicationKey.customer)
                bundle.putString(
                    "vl_value_publication_folder_id", getEventMapString(
                    eventMap,
                    "vl_value_publication_folder_id"
                )
                )
                bundle.putString("vl_value_publication_id", publicationKey.catalog.toString())
                bundle.putString(
                    "vl_value_publication_title", getEventMapString(
                    eventMap,
                    "vl_value_publication_title"
                )
                )
                bundle.putString(
                    "vl_value_publication_date", getEventMapString(
                    eventMap,
                    "vl_value_publication_date"
                )
                )
            } else {
                bundle.putString("vl_value_publication_customer", publicationData.customer)
                bundle.putString("vl_value_publication_folder_id", publicationData.folderId.toString())
                bundle.putString("vl_value_publication_id", publicationData.catalog.toString())
                bundle.putString("vl_value_publication_title", publicationData.displayName)
                bundle.putString("vl_value_publication_date", publicationData.publicationDate)
            }
            // Added on both branches; it is "N/A" when StatisticsContext holds no authentication
            // access type.
            bundle.putString(
                "vl_value_download_authentication_type", StatisticsContext.sAuthenticationUserdataAccessType ?:"N/A");
            /* call event on firebase */
            firebaseAnalytics.logEvent(event, bundle)
        }
    }

    /**
     * Uses the full publication data because the section number is derived from its section list
     * and the page number in the event map.
     */
    fun trackPublication(event: String, eventMap: Map<String, Any>) {
        /* lookup publicationData */
        val publicationKey = getPublicationKey(eventMap) ?: return
        Core.publicationCore.lookupFullPublicationData(publicationKey) { fullPublicationData ->

            /* construct rl tracker data */
            val bundle = bundleOf()

            // When the lookup returns null, the logEvent at the end still runs, so the event is
            // logged with an empty bundle.
            if (fullPublicationData != null) {
                bundle.putString(
                    "vl_value_publication_customer",
                    fullPublicationData.publicationData.customer
                )
                bundle.putString(
                    "vl_value_publication_folder_id",
                    fullPublicationData.publicationData.folderId.toString()
                )
                bundle.putString(
                    "vl_value_publication_id",
                    fullPublicationData.publicationData.catalog.toString()
                )
                bundle.putString(
                    "vl_value_publication_title",
                    fullPublicationData.publicationData.displayName
                )
                // The page number comes from the event map and is matched against the
                // publication's section ranges; see getSectionNumberStringFromPublicationAndPage.
                bundle.putString(
                    "vl_value_section_number",
                    getSectionNumberStringFromPublicationAndPage(
                        fullPublicationData, getEventMapString(
                            eventMap,
                            "vl_value_page_number"
                        )
                    )
                )
                // The publication source is always sent as an empty value.
                bundle.putString(
                    "vl_value_publication_source",
                    ""
                )

                // Opening a publication is reported to both Owa trackers as a "vl_event_page"
                // event for page "1", not as a publication event.
                OwaNoConsentTracking.trackCustomEvent(
                    mutableMapOf(
                        "vl_event" to "vl_event_page",

                        "vl_value_publication_customer" to fullPublicationData.publicationData.customer,
                        "vl_value_publication_folder_id" to fullPublicationData.publicationData.folderId.toString(),
                        "vl_value_publication_id" to fullPublicationData.publicationData.catalog.toString(),
                        "vl_value_publication_title" to fullPublicationData.publicationData.displayName,

                        "vl_value_page_number" to "1"
                    )
                )

                // The second Owa tracker receives a separately built map with the same entries as
                // the one above.
                OwaWithConsentTracking.trackCustomEvent(
                    mutableMapOf(
                        "vl_event" to "vl_event_page",

                        "vl_value_publication_customer" to fullPublicationData.publicationData.customer,
                        "vl_value_publication_folder_id" to fullPublicationData.publicationData.folderId.toString(),
                        "vl_value_publication_id" to fullPublicationData.publicationData.catalog.toString(),
                        "vl_value_publication_title" to fullPublicationData.publicationData.displayName,

                        "vl_value_page_number" to "1"
                    )
                )
            }

            /* call event on firebase */
            firebaseAnalytics.logEvent(event, bundle)
        }
    }

    /**
     * Requires a publication key and sends page-level details. Owa receives its copies only when
     * the publication was found, while Firebase always gets one event, empty if the lookup failed.
     */
    fun trackPage(event: String, eventMap: Map<String, Any>) {
        /* lookup publicationData */
        val publicationKey = getPublicationKey(eventMap) ?: return
        Core.publicationCore.lookupPublicationData(publicationKey) { publicationData ->

            /* construct rl tracker data */
            val bundle = bundleOf()

            if (publicationData != null) {
                bundle.putString("vl_value_publication_customer", publicationData.customer)
                bundle.putString("vl_value_publication_folder_id", publicationData.folderId.toString())
                bundle.putString("vl_value_publication_id", publicationData.catalog.toString())
                bundle.putString("vl_value_publication_title", publicationData.displayName)
                // Page, section, duration and orientation are taken as given from the event map
                // and become "N/A" when absent.
                bundle.putString(
                    "vl_value_page_number", getEventMapString(
                        eventMap,
                        "vl_value_page_number"
                    )
                )
                bundle.putString(
                    "vl_value_section_number",
                    getEventMapString(eventMap, "vl_value_section_number")
                )
                bundle.putString(
                    "vl_value_section_name", getEventMapString(
                        eventMap,
                        "vl_value_section_name"
                    )
                )
                bundle.putString(
                    "vl_value_duration", getEventMapString(
                        eventMap,
                        "vl_value_duration"
                    )
                )
                // Orientation codes are turned into words, so "1" becomes "portrait" and "2"
                // becomes "landscape".
                bundle.putString(
                    "vl_value_orientation",
                    getOrientationAsReadableString(getEventMapString(eventMap, "vl_value_orientation"))
                )

                // Both Owa maps hold the same values as the bundle; getEventMapString is called
                // again for each entry and returns the same text each time.
                OwaNoConsentTracking.trackCustomEvent(
                    mutableMapOf(
                        "vl_event" to "vl_event_page",

                        "vl_value_publication_customer" to publicationData.customer,
                        "vl_value_publication_folder_id" to publicationData.folderId.toString(),
                        "vl_value_publication_id" to publicationData.catalog.toString(),
                        "vl_value_publication_title" to publicationData.displayName,

                        "vl_value_page_number" to getEventMapString(eventMap, "vl_value_page_number"),
                        "vl_value_section_number" to getEventMapString(
                            eventMap,
                            "vl_value_section_number"
                        ),
                        "vl_value_section_name" to getEventMapString(eventMap, "vl_value_section_name"),
                        "vl_value_duration" to getEventMapString(eventMap, "vl_value_duration"),
                        "vl_value_orientation" to getOrientationAsReadableString(
                            getEventMapString(
                                eventMap,
                                "vl_value_orientation"
                            )
                        )
                    )
                )

                OwaWithConsentTracking.trackCustomEvent(
                    mutableMapOf(
                        "vl_event" to "vl_event_page",

                        "vl_value_publication_customer" to publicationData.customer,
                        "vl_value_publication_folder_id" to publicationData.folderId.toString(),
                        "vl_value_publication_id" to publicationData.catalog.toString(),
                        "vl_value_publication_title" to publicationData.displayName,

                        "vl_value_page_number" to getEventMapString(eventMap, "vl_value_page_number"),
                        "vl_value_section_number" to getEventMapString(
                            eventMap,
                            "vl_value_section_number"
                        ),
                        "vl_value_section_name" to getEventMapString(eventMap, "vl_value_section_name"),
                        "vl_value_duration" to getEventMapString(eventMap, "vl_value_duration"),
                        "vl_value_orientation" to getOrientationAsReadableString(
                            getEventMapString(
                                eventMap,
                                "vl_value_orientation"
                            )
                        )
                    )
                )
            }

            /* call event on firebase */
            firebaseAnalytics.logEvent(event, bundle)
        }
    }

    /**
     * Fills the article part of the bundle first, then chains an article lookup and a publication
     * lookup, and each callback adds to that same bundle. Exactly one logEvent runs on every path:
     * with no article key, with no publication key, or after the publication lookup.
     */
    fun trackArticleEnd(event: String, eventMap: Map<String, Any>) {
        /* construct rl tracker data */
        val bundle = bundleOf()

        // The article method is always sent as an empty value.
        bundle.putString("vl_value_article_method", "")
        bundle.putString(
            "vl_value_article_title", getEventMapString(
            eventMap,
            "vl_value_article_title"
        )
        )
        bundle.putString(
            "vl_value_article_external_id", getEventMapString(
            eventMap,
            "vl_value_article_external_id"
        )
        )
        bundle.putString(
            "vl_value_orientation", getOrientationAsReadableString(
            getEventMapString(
                eventMap,
                "vl_value_orientation"
            )
        )
        )
        bundle.putString(
            "vl_value_duration", getEventMapString(
            eventMap,
            "vl_value_duration"
        )
        )
        // The page number is read from "vl_value_page_number" but stored under the
        // article-specific parameter name.
        bundle.putString(
            "vl_value_article_page_number", getEventMapString(
            eventMap,
            "vl_value_page_number"
        )
        )

        /* lookup articleData */
        val articleKey = getArticleKey(eventMap)
        // Without an article key, the event is logged straight away with only the fields collected
        // above and no publication data.
        if (articleKey != null) {
            Core.articleCore.lookupArticleByKey(articleKey) { articleData ->
                if (articleData != null) {
                    // The character count is always an empty value; category and author are added
                    // only when the article was found.
                    bundle.putString("vl_value_article_character_count", "")
                    val categories = articleData.categories
                    // isNullOrEmpty covers both a null and an empty list, and only the first
                    // category is sent, for example "news" out of ["news", "local"].
                    if (!categories.isNullOrEmpty()) {
                        bundle.putString(
                            "vl_value_article_category",
                            categories.first().toString()
                        )
                    }
                    val bylineNames = articleData.bylineNames
                    if (!bylineNames.isNullOrEmpty()) {
                        bundle.putString(
                            "vl_value_article_author",
                            bylineNames.first().toString()
                        )
                    }
                }

                /* lookup publicationData */
                val publicationKey = getPublicationKey(eventMap)
                // The publication lookup also runs when articleData was null, so publication
                // fields can be present even without the article fields.
                if (publicationKey != null) {
                    Core.publicationCore.lookupPublicationData(publicationKey) { publicationData ->
                        if (publicationData != null) {
                            bundle.putString("vl_value_publication_customer", publicationData.customer)
                            bundle.putString(
                                "vl_value_publication_id",
                                publicationData.catalog.toString()
                            )
                            bundle.putString(
                                "vl_value_publication_folder_id",
                                publicationData.folderId.toString()
                            )
                            bundle.putString(
                                "vl_value_publication_title",
                                publicationData.displayName
                            )

                            // Article ends reach the Owa trackers only when the publication was
                            // found, and they carry only publication fields, none of the article
                            // values.
                            OwaNoConsentTracking.trackCustomEvent(
                                mutableMapOf(
                                    "vl_event" to "vl_event_article_end",

                                    "vl_value_publication_customer" to publicationData.customer,
                                    "vl_value_publication_id" to publicationData.catalog.toString(),
                                    "vl_value_publication_folder_id" to publicationData.folderId.toString(),
                                    "vl_value_publication_title" to publicationData.displayName
                                )
                            )

                            OwaWithConsentTracking.trackCustomEvent(
                                mutableMapOf(
                                    "vl_event" to "vl_event_article_end",

                                    "vl_value_publication_customer" to publicationData.customer,
                                    "vl_value_publication_id" to publicationData.catalog.toString(),
                                    "vl_value_publication_folder_id" to publicationData.folderId.toString(),
                                    "vl_value_publication_title" to publicationData.displayName
                                )
                            )
                        }

                        /* call event on firebase */
                        firebaseAnalytics.logEvent(event, bundle)
                    }
                } else {
                    /* call event on firebase */
                    firebaseAnalytics.logEvent(event, bundle)
                }
            }
        } else {
            /* call event on firebase */
            firebaseAnalytics.logEvent(event, bundle)
        }
    }

    /**
     * Logs the event name with an empty bundle, without any lookup.
     */
    fun trackAudioEnd(event: String, eventMap: Map<String, Any>) {
        val bundle = bundleOf()
        firebaseAnalytics.logEvent(event, bundle)
    }

    /**
     * Like trackAudioEnd, this logs only the event name with an empty bundle.
     */
    fun trackPodcastEnd(event: String, eventMap: Map<String, Any>) {
        val bundle = bundleOf()
        firebaseAnalytics.logEvent(event, bundle)
    }

    /**
     * Runs without any lookup, so the event is logged at once. Query and scope are copied, as
     * "N/A" when absent, to Firebase and to both Owa trackers.
     */
    fun trackSearch(event: String, eventMap: Map<String, Any>) {
        val bundle = bundleOf()

        bundle.putString(
            "vl_value_search_query", getEventMapString(
            eventMap,
            "vl_value_search_query"
        )
        )
        bundle.putString(
            "vl_value_search_scope", getEventMapString(
            eventMap,
            "vl_value_search_scope"
        )
        )

        OwaNoConsentTracking.trackCustomEvent(
            mutableMapOf(
                "vl_event" to "vl_event_search",

                "vl_value_search_query" to getEventMapString(eventMap, "vl_value_search_query"),
                "vl_value_search_scope" to getEventMapString(eventMap, "vl_value_search_scope")
            )
        )

        OwaWithConsentTracking.trackCustomEvent(
            mutableMapOf(
                "vl_event" to "vl_event_search",

                "vl_value_search_query" to getEventMapString(eventMap, "vl_value_search_query"),
                "vl_value_search_scope" to getEventMapString(eventMap, "vl_value_search_scope")
            )
        )

        firebaseAnalytics.logEvent(event, bundle)
    }

    /**
     * Logs only the event name, with an empty bundle.
     */
    fun trackInterstitialImpression(event: String, eventMap: Map<String, Any>) {
        val bundle = bundleOf()
        firebaseAnalytics.logEvent(event, bundle)
    }

    /**
     * Needs a publication key. The interstitial id is sent only together with the publication
     * fields, so a failed lookup logs an empty bundle, and this event does not reach the Owa
     * trackers.
     */
    fun trackInterstitialClick(event: String, eventMap: Map<String, Any>) {
        /* lookup publicationData */
        val publicationKey = getPublicationKey(eventMap) ?: return
        Core.publicationCore.lookupPublicationData(publicationKey) { publicationData ->

            /* construct rl tracker data */
            val bundle = bundleOf()

            if (publicationData != null) {
                bundle.putString("vl_value_publication_customer", publicationData.customer)
                bundle.putString("vl_value_publication_folder_id", publicationData.folderId.toString())
                bundle.putString("vl_value_publication_id", publicationData.catalog.toString())
                bundle.putString(
                    "vl_value_interstitial_id", getEventMapString(
                    eventMap,
                    "vl_value_interstitial_id"
                )
                )
            }

            /* call event on firebase */
            firebaseAnalytics.logEvent(event, bundle)
        }
    }

    /**
     * Needs a publication key. When the publication is found, it sends title, ids, hotspot id and
     * page number to Firebase and to both Owa trackers; otherwise Firebase gets an empty bundle.
     */
    fun trackHotspotImpression(event: String, eventMap: Map<String, Any>) {
        /* lookup publicationData */
        val publicationKey = getPublicationKey(eventMap) ?: return
        Core.publicationCore.lookupPublicationData(publicationKey) { publicationData ->

            /* construct rl tracker data */
            val bundle = bundleOf()

            if (publicationData != null) {
                bundle.putString("vl_value_publication_title", publicationData.displayName)
                bundle.putString("vl_value_publication_customer", publicationData.customer)
                bundle.putString("vl_value_publication_folder_id", publicationData.folderId.toString())
                bundle.putString("vl_value_publication_id", publicationData.catalog.toString())
                bundle.putString(
                    "vl_value_hotspot_id", getEventMapString(
                    eventMap,
                    "vl_value_hotspot_id"
                )
                )
                bundle.putString(
                    "vl_value_page_number", getEventMapString(
                    eventMap,
                    "vl_value_page_number"
                )
                )

                OwaNoConsentTracking.trackCustomEvent(
                    mutableMapOf(
                        "vl_event" to "vl_event_hotspot_impression",

                        "vl_value_publication_title" to publicationData.displayName,
                        "vl_value_publication_customer" to publicationData.customer,
                        "vl_value_publication_folder_id" to publicationData.folderId.toString(),
                        "vl_value_publication_id" to publicationData.catalog.toString(),

                        "vl_value_hotspot_id" to getEventMapString(eventMap, "vl_value_hotspot_id"),
                        "vl_value_page_number" to getEventMapString(eventMap, "vl_value_page_number")
                    )
                )

                OwaWithConsentTracking.trackCustomEvent(
                    mutableMapOf(
                        "vl_event" to "vl_event_hotspot_impression",

                        "vl_value_publication_title" to publicationData.displayName,
                        "vl_value_publication_customer" to publicationData.customer,
                        "vl_value_publication_folder_id" to publicationData.folderId.toString(),
                        "vl_value_publication_id" to publicationData.catalog.toString(),

                        "vl_value_hotspot_id" to getEventMapString(eventMap, "vl_value_hotspot_id"),
                        "vl_value_page_number" to getEventMapString(eventMap, "vl_value_page_number")
                    )
                )
            }

            /* call event on firebase */
            firebaseAnalytics.logEvent(event, bundle)
        }
    }

    /**
     * Builds the same fields as trackHotspotImpression; only the event name differs, which comes
     * in through the event parameter for Firebase and is written out in the Owa maps.
     */
    fun trackHotspotClick(event: String, eventMap: Map<String, Any>) {
        /* lookup publicationData */
        val publicationKey = getPublicationKey(eventMap) ?: return
        Core.publicationCore.lookupPublicationData(publicationKey) { publicationData ->

            /* construct rl tracker data */
            val bundle = bundleOf()

            if (publicationData != null) {
                bundle.putString("vl_value_publication_title", publicationData.displayName)
                bundle.putString("vl_value_publication_customer", publicationData.customer)
                bundle.putString("vl_value_publication_folder_id", publicationData.folderId.toString())
                bundle.putString("vl_value_publication_id", publicationData.catalog.toString())
                bundle.putString(
                    "vl_value_hotspot_id", getEventMapString(
                    eventMap,
                    "vl_value_hotspot_id"
                )
                )
                bundle.putString(
                    "vl_value_page_number", getEventMapString(
                    eventMap,
                    "vl_value_page_number"
                )
                )

                OwaNoConsentTracking.trackCustomEvent(
                    mutableMapOf(
                        "vl_event" to "vl_event_hotspot_click",

                        "vl_value_publication_title" to publicationData.displayName,
                        "vl_value_publication_customer" to publicationData.customer,
                        "vl_value_publication_folder_id" to publicationData.folderId.toString(),
                        "vl_value_publication_id" to publicationData.catalog.toString(),

                        "vl_value_hotspot_id" to getEventMapString(eventMap, "vl_value_hotspot_id"),
                        "vl_value_page_number" to getEventMapString(eventMap, "vl_value_page_number")
                    )
                )

                OwaWithConsentTracking.trackCustomEvent(
                    mutableMapOf(
                        "vl_event" to "vl_event_hotspot_click",

                        "vl_value_publication_title" to publicationData.displayName,
                        "vl_value_publication_customer" to publicationData.customer,
                        "vl_value_publication_folder_id" to publicationData.folderId.toString(),
                        "vl_value_publication_id" to publicationData.catalog.toString(),

                        "vl_value_hotspot_id" to getEventMapString(eventMap, "vl_value_hotspot_id"),
                        "vl_value_page_number" to getEventMapString(eventMap, "vl_value_page_number")
                    )
                )
            }

            /* call event on firebase */
            firebaseAnalytics.logEvent(event, bundle)
        }
    }

    /**
     * Logs only the event name, with an empty bundle.
     */
    fun trackModuleInteraction(event: String, eventMap: Map<String, Any>) {
        val bundle = bundleOf()
        firebaseAnalytics.logEvent(event, bundle)
    }

    /**
     * Returns null when the key is absent, and the publication-based trackers then return early,
     * so no Firebase event is logged for them.
     */
    internal fun getPublicationKey(eventMap: Map<String, Any>): PublicationKey? {
        return eventMap["vl_param_publication_key"] as PublicationKey?
    }

    /**
     * The article key is read as a String; null makes trackArticleEnd skip both lookups.
     */
    private fun getArticleKey(eventMap: Map<String, Any>): String? {
        return eventMap["vl_param_article_key"] as String?
    }

    /**
     * Returns the number of the first section whose inclusive page range contains the page. For
     * example, with sections 1 covering pages 1 to 4 and 2 covering pages 5 to 9, page "6" gives
     * "2"; a page outside every section, or an empty section list, gives "1".
     */
    private fun getSectionNumberStringFromPublicationAndPage(
        publication: FullPublicationData,
        page: String
    ): String {
        for (s in publication.sections) {
            // The page text is parsed as a decimal integer on each comparison, so "06" and "6"
            // match the same section.
            if (Integer.parseInt(page) >= s.firstPage && Integer.parseInt(page) <= s.lastPage) {
                return s.number.toString()
            }
        }
        return "1"
    }

    /**
     * Turns any value into its toString text, so an Int 3 becomes "3", and gives "N/A" for a
     * missing key or a null value.
     */
    internal fun getEventMapString(eventMap: Map<String, Any>, key: String): String {
        return eventMap[key]?.toString() ?: "N/A";
    }

    /**
     * Only this call ends the subscription made in init; until then the core keeps delivering the
     * subscribed events to this tracker.
     */
    fun removeTracker() {
        Core.statisticsCore.removeTrackerFromStack(this)
    }

    /**
     * Values other than "1" and "2" pass through unchanged, so "0" stays "0" and a missing
     * orientation stays "N/A".
     */
    private fun getOrientationAsReadableString(orientationIntString: String): String {
        return when (orientationIntString) {
            "1" -> "portrait"
            "2" -> "landscape"
            else -> orientationIntString
        }
    }

    /**
     * Changing the file name or PREF_UNIQUE_ID would make existing installs generate a new device
     * ID, because the stored one would no longer be found.
     */
    companion object {
        /**
         * The same file is read for the push token under "registration_id" in
         * setDefaultUserProperties.
         */
        const val APP_PREFERENCES_NAME = "reader_preferences"
        const val CLIENT_TYPE = "client"
        const val PREF_UNIQUE_ID = "preference_unique_id"
    }
}
