/*
 * Defines the single entry point through which analytics events are reported, plus the shared
 * string keys and limits that callers put into an event map. An event is a map from string keys to
 * nullable values: the VL_EVENT key holds the event type, taken from the VL_EVENT_* names, and the
 * VL_VALUE_* and VL_PARAM_* keys hold its details. StatisticsEngagementTimer builds such a map in
 * closeTimer. It sets VL_EVENT and VL_VALUE_DURATION, then copies its context entries on top, so a
 * context key can overwrite either. It then passes the result to Core.statisticsCore.event, with
 * the reported duration capped by ENGAGEMENT_TIMEOUT.
 */
package com.velrotor.core

/**
 * Implementations receive every event through one method; the constants need no instance because
 * they sit in the companion object.
 */
interface StatisticsCoreInterface {
    /**
     * Values may be null. In the engagement timer's events, context entries are written after
     * VL_EVENT and VL_VALUE_DURATION, so a context entry with either key replaces the timer's
     * value before this is called.
     */
    fun event(eventMap: Map<String, Any?>)
    /**
     * Callers refer to these as StatisticsCoreInterface.NAME, as StatisticsEngagementTimer does
     * for VL_EVENT, VL_VALUE_DURATION and ENGAGEMENT_TIMEOUT.
     */
    companion object {
        // VL internal constants
        const val NA = "NA"
        // Default values
        const val NOT_AVAILABLE = "N/A"
        // In milliseconds: 2 * 60 * 1000 = 120000. closeTimer reports the smaller of the measured
        // duration and this value. A timer open for 300000 ms is sent as "120000", while one open
        // for 90000 ms is sent as "90000". A duration of 2000 ms or less sends no event at all.
        const val ENGAGEMENT_TIMEOUT = 2 * 60 * 1000L // 2 minutes
        const val EVENT_MAX_LENGTH = 99

        const val DEFAULT_USER_ID = "000000-0000-000000-0000-000000"
        const val GENERIC_TRACKING_ID = "UA-00000000-0"

        // PLATFORMS
        const val ANDROID = "Android"
        const val IOS = "iOS"

        // Event types
        const val VL_EVENT = "vl_event"
        // These are values for the VL_EVENT entry. closeTimer passes its eventType argument
        // through unchanged, so the map holds whatever string the caller gave, whether or not it
        // is one of these.
        const val VL_EVENT_AD = "vl_event_ad"
        const val VL_EVENT_AD_CLICKED = "vl_event_ad_clicked"
        const val VL_EVENT_AD_CLOSED = "vl_event_ad_closed"
        const val VL_EVENT_APP = "vl_event_app"
        const val VL_EVENT_APP_CLOSED = "vl_event_app_closed"
        const val VL_EVENT_ARTICLE_END = "vl_event_article_end"
        const val VL_EVENT_AUDIO = "vl_event_audio"
        const val VL_EVENT_AUDIO_END = "vl_event_audio_end"
        const val VL_EVENT_BOOKMARK = "vl_event_bookmark"
        const val VL_EVENT_DELETE = "vl_event_delete"
        const val VL_EVENT_DOWNLOAD = "vl_event_download"
        const val VL_EVENT_FEED = "vl_event_feed"
        const val VL_EVENT_GALLERY_INTERACTION = "vl_event_gallery_interaction"
        const val VL_EVENT_HOTSPOT = "vl_event_hotspot"
        const val VL_EVENT_HOTSPOT_CLICK = "vl_event_hotspot_click"
        const val VL_EVENT_HOTSPOT_CLICKED = "vl_event_hotspot_clicked"
        const val VL_EVENT_HOTSPOT_IMPRESSION = "vl_event_hotspot_impression"
        const val VL_EVENT_INTERSTITIAL_CLICK = "vl_event_interstitial_click"
        const val VL_EVENT_INTERSTITIAL_IMPRESSION = "vl_event_interstitial_impression"
        const val VL_EVENT_LOGIN = "vl_event_login"
        const val VL_EVENT_MODULE_INTERACTION = "vl_event_module_interaction"
        const val VL_EVENT_PAGE = "vl_event_page"
        const val VL_EVENT_PODCAST_END = "vl_event_podcast_end"
        const val VL_EVENT_PUBLICATION = "vl_event_publication"
        const val VL_EVENT_PURCHASE = "vl_event_purchase"
        const val VL_EVENT_READ = "vl_event_read"
        const val VL_EVENT_READ_END = "vl_event_read_end"
        const val VL_EVENT_SEARCH = "vl_event_search"
        const val VL_EVENT_SECTION = "vl_event_section"
        const val VL_EVENT_SECTION_CLOSED = "vl_event_section_closed"
        const val VL_EVENT_SHARING = "vl_event_sharing"
        const val VL_EVENT_ZOOM = "vl_event_zoom"

        // Values
        const val VL_VALUE_USER_ID = "vl_value_user_id"
        const val VL_VALUE_USER_ID_SOURCE = "vl_value_user_id_source"
        const val VL_VALUE_CLIENT = "vl_value_client"
        const val VL_VALUE_CUSTOMER_DATA = "vl_value_customer_data"
        const val VL_VALUE_CLIENT_ID = "vl_value_client_id"
        const val VL_VALUE_VERSION = "vl_value_version"
        const val VL_VALUE_CUSTOMER = "vl_value_customer"
        const val VL_VALUE_APP_ID = "vl_value_app_id"
        const val VL_PARAM_ARTICLE_KEY = "vl_param_article_key"
        const val VL_VALUE_ARTICLE = "vl_value_article"
        const val VL_VALUE_ARTICLE_TITLE = "vl_value_article_title"
        const val VL_VALUE_ARTICLE_EXTERNAL_ID = "vl_value_article_external_id"
        const val VL_VALUE_ARTICLE_CATEGORY = "vl_value_article_category"
        const val VL_VALUE_ARTICLE_SOURCE = "vl_value_article_source"
        const val VL_VALUE_ARTICLE_AUTHOR = "vl_value_article_author"
        const val VL_VALUE_ARTICLE_CHARACTER_COUNT = "vl_value_article_character_count"
        const val VL_VALUE_ARTICLE_METHOD = "vl_value_article_method"
        const val VL_VALUE_AUDIO_ARTICLE_TYPE = "vl_value_audio_article_type"
        const val VL_VALUE_ARTICLE_PAGE_NUMBER = "vl_value_article_page_number"
        const val VL_VALUE_AUDIO_LENGTH = "vl_value_audio_length"
        const val VL_VALUE_AUDIO_SOURCE = "vl_value_audio_source"
        const val VL_VALUE_AD = "vl_value_ad"
        const val VL_VALUE_BOOKMARK_MEDIUM = "vl_value_bookmark_medium"
        const val VL_VALUE_BOOKMARK_TYPE = "vl_value_bookmark_type"
        const val VL_VALUE_DELETE_MODE = "vl_value_delete_mode"
        const val VL_VALUE_DELETE_SETTING = "vl_value_delete_setting"
        const val VL_VALUE_DOWNLOAD_INCOMPLETE = "vl_value_download_incomplete"
        const val VL_VALUE_DOWNLOAD_AUTHENTICATION_TYPE = "vl_value_download_authentication_type"
        const val VL_VALUE_DOWNLOAD_AVG_SPEED = "vl_value_download_avg_speed"
        const val VL_VALUE_DOWNLOAD_WAS_AUTOMATIC = "vl_value_download_was_automatic"
        const val VL_VALUE_FEED = "vl_value_feed"
        const val VL_VALUE_FEED_TITLE = "vl_value_feed_title"
        const val VL_VALUE_HOTSPOT_ID = "vl_value_hotspot_id"
        const val VL_VALUE_HOTSPOT_TARGET = "vl_value_hotspot_target"
        const val VL_VALUE_HOTSPOT_TYPE = "vl_value_hotspot_type"
        const val VL_VALUE_INTERNET_AVAILABLE = "vl_value_internet_available"
        const val VL_VALUE_WIFI_AVAILABLE = "vl_value_wifi_available"
        const val VL_VALUE_INTERSTITIAL_ID = "vl_value_interstitial_id"
        const val VL_VALUE_LOGIN_METHOD = "vl_value_login_method"
        const val VL_VALUE_LOGIN_SUCCESS = "vl_value_login_success"
        const val VL_VALUE_ORIENTATION = "vl_value_orientation"
        const val VL_VALUE_MODULE_NAME = "vl_value_module_name"
        const val VL_VALUE_PAGE = "vl_value_page"
        const val VL_VALUE_PAGE_NUMBER = "vl_value_page_number"
        const val VL_VALUE_PODCAST_AUTHOR = "vl_value_podcast_author"
        const val VL_VALUE_PODCAST_CHANNEL = "vl_value_podcast_channel"
        const val VL_VALUE_PODCAST_LENGTH = "vl_value_podcast_length"
        const val VL_VALUE_PODCAST_SOURCE = "vl_value_podcast_source"
        const val VL_VALUE_PODCAST_TITLE = "vl_value_podcast_title"
        const val VL_VALUE_PUBLICATION = "vl_value_publication"
        const val VL_PARAM_PUBLICATION_KEY = "vl_param_publication_key"
        const val VL_VALUE_PUBLICATION_DATE = "vl_value_publication_date"
        const val VL_VALUE_PUBLICATION_TITLE = "vl_value_publication_title"
        const val VL_VALUE_PUBLICATION_FOLDER_ID = "vl_value_publication_folder_id"
        const val VL_VALUE_PUBLICATION_SOURCE = "vl_value_publication_source"
        const val VL_VALUE_PUBLICATION_CUSTOMER = "vl_value_publication_customer"
        const val VL_VALUE_PUBLICATION_ID = "vl_value_publication_id"
        const val VL_VALUE_PURCHASE_PRODUCT_ID = "vl_value_purchase_product_id"
        const val VL_VALUE_PURCHASE_SUCCESS = "vl_value_purchase_success"
        const val VL_VALUE_SEARCH_QUERY = "vl_value_search_query"
        const val VL_VALUE_SEARCH_SCOPE = "vl_value_search_scope"
        const val VL_VALUE_SEARCH_RESULTS = "vl_value_search_results"
        const val VL_VALUE_SECTION = "vl_value_section"
        const val VL_VALUE_SECTION_NAME = "vl_value_section_name"
        const val VL_VALUE_SECTION_NUMBER = "vl_value_section_number"
        const val VL_VALUE_SHARING_TARGET = "vl_value_sharing_target"
        const val VL_VALUE_SHARING_TYPE = "vl_value_sharing_type"
        const val VL_VALUE_ZOOM_METHOD = "vl_value_zoom_method"
        const val VL_VALUE_ZOOM_FACTOR = "vl_value_zoom_factor"
        const val VL_VALUE_ZOOM_ON_SPREAD = "vl_value_zoom_on_spread"
        const val VL_VALUE_ZOOM_CENTER = "vl_value_zoom_center"
        const val VL_VALUE_ZOOM_BOUNDING_BOX = "vl_value_zoom_bounding_box"
        const val VL_VALUE_PUSH_TOKEN = "vl_value_push_token"
        const val VL_VALUE_APP_FIRST_TIME = "vl_value_app_first_time"
        const val VL_VALUE_APP_FIRST_TIME_FOR_VERSION = "vl_value_app_first_time_for_version"
        const val VL_VALUE_APP_OPENED_VIA = "vl_value_app_opened_via"
        // closeTimer stores this as a String of whole milliseconds rather than a Long. For
        // example, a view lasting 4.5 seconds arrives as "4500".
        const val VL_VALUE_DURATION = "vl_value_duration"
        const val VL_VALUE_DEBUG_MODE = "vl_value_debug_mode"
        const val VL_VALUE_LOGIN_WITH_PUBLICATION = "vl_value_login_with_publication"
    }
}
