/*
 * Translates string names sent from the hybrid layer into Android values: colour names or hex
 * strings become ARGB ints, icon, image and background keys become drawable resource ids, and font
 * names become Typeface objects. Every lookup is an exact, case-sensitive match against a fixed
 * table in the companion object. Callers use it without an instance, and nothing is kept between
 * calls. Null or unknown keys never throw; each method falls back to its own default (magenta, a
 * generic Android icon, the Inter font, 0 or a circle shape). The exception is a hex colour string
 * that Color.parseColor cannot parse.
 */
package com.velrotor.hybrid

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface

import androidx.core.content.res.ResourcesCompat

/**
 * Holds no instance state; all mappers live in the companion object and are called as
 * NativeMapper.getColor(...) and so on.
 */
class NativeMapper {
    companion object {

        /**
         * Folder inside the APK assets that getFont puts in front of asset file names, giving
         * paths such as "Fonts/lato_bold.ttf"; the path is case-sensitive.
         */
        private const val fontsPath = "Fonts"

        /**
         * Any string containing '#' anywhere is handed to Color.parseColor, which throws
         * IllegalArgumentException for text it cannot parse, so a bad hex value fails instead of
         * falling back. Every other value, including null, goes through the name table, which is
         * case-sensitive: "white" or "Purple" both land in the else branch and come back as
         * magenta. "Grey" and "Gray" are both accepted and give the same value.
         */
        fun getColor(color: String?): Int =
            if (color != null && color.contains('#'))
                /**
                 * Example: "#FF0000" gives opaque red 0xFFFF0000, while "#80FF0000" keeps 0x80 as
                 * its alpha byte.
                 */
                Color.parseColor(color)
            else
                when(color) {
                    "White" -> Color.WHITE
                    "Black" -> Color.BLACK
                    "Green" -> Color.GREEN
                    "Red" -> Color.RED
                    "Yellow" -> Color.YELLOW
                    "Grey" -> Color.GRAY
                    "Gray" -> Color.GRAY
                    "LightGray" -> Color.LTGRAY
                    "Blue" -> Color.BLUE
                    "Cyan" -> Color.CYAN
                    "Transparent" -> Color.TRANSPARENT
                    else -> Color.MAGENTA
                }

        /**
         * Maps an icon key to a drawable id. "none" is the only key that yields 0, meaning no
         * icon. Null and any unknown key fall through to ic_android_black_24dp, so a typo shows a
         * placeholder icon instead of nothing. Keys do not always spell the resource name:
         * "recycle_bin" gives ic_recyclebin, "notification_bell_cancel" gives
         * ic_notification_bell_off and "epaper_supplements" gives ic_supplements. Look a key up
         * here rather than guessing it from drawable names.
         */
        fun getIcon(iconName: String?): Int =
            when(iconName) {
            "none"                                  -> 0
            "action_add_to_playlist"                -> R.drawable.ic_action_add_to_playlist
            "action_open_spreadview"                -> R.drawable.ic_action_open_spreadview
            "action_open_xml"                       -> R.drawable.ic_action_open_xml
            "bookmark"                              -> R.drawable.ic_bookmark_unfilled
            "bookmark_filled"                       -> R.drawable.ic_bookmark_filled
            "cancel_circle"                         -> R.drawable.ic_cancel_circle
            "cards"                                 -> R.drawable.ic_cards
            "checkmark"                             -> R.drawable.ic_checkmark
            "chevron_down"                          -> R.drawable.ic_chevron_down
            "chevron_left"                          -> R.drawable.ic_chevron_left
            "chevron_right"                         -> R.drawable.ic_chevron_right
            "content_articles"                      -> R.drawable.ic_content_articles
            "content_pages"                         -> R.drawable.ic_content_pages
            "context_more"                          -> R.drawable.ic_context_more
            "cross"                                 -> R.drawable.ic_cross
            "date_from"                             -> R.drawable.ic_date_from
            "date_to"                               -> R.drawable.ic_date_to
            "debug"                                 -> R.drawable.ic_debug
            "downloads"                             -> R.drawable.ic_downloads
            "epaper"                                -> R.drawable.ic_epaper
            "epaper_articles"                       -> R.drawable.ic_epaper_articles
            "epaper_articles_filled"                -> R.drawable.ic_epaper_articles_filled
            "epaper_archive"                        -> R.drawable.ic_epaper_archive
            "epaper_archive_filled"                 -> R.drawable.ic_epaper_archive_filled
            "epaper_kiosk"                          -> R.drawable.ic_epaper_kiosk
            "epaper_kiosk_filled"                   -> R.drawable.ic_epaper_kiosk_filled
            "epaper_overview"                       -> R.drawable.ic_epaper_overview
            "epaper_overview_filled"                -> R.drawable.ic_epaper_overview_filled
            "epaper_supplements"                    -> R.drawable.ic_supplements
            "epaper_supplements_filled"             -> R.drawable.ic_supplements_filled
            "eye"                                   -> R.drawable.ic_eye
            "eye_off"                               -> R.drawable.ic_eye_off
            "favorite"                              -> R.drawable.ic_favorite
            "favorite_filled"                       -> R.drawable.ic_favorite_filled
            "help_circle"                           -> R.drawable.ic_help_circle
            "info_circle"                           -> R.drawable.ic_info_circle
            "livenews"                              -> R.drawable.ic_livenews
            "livenews_thumbs_up"                    -> R.drawable.ic_livenews_thumbs_up
            "livenews_thumbs_up_filled"             -> R.drawable.ic_livenews_thumbs_up_filled
            "livenews_thumbs_down"                  -> R.drawable.ic_livenews_thumbs_down
            "livenews_thumbs_down_filled"           -> R.drawable.ic_livenews_thumbs_down_filled
            "livenews_thumbs_double_up"             -> R.drawable.ic_livenews_thumbs_double_up
            "livenews_thumbs_double_up_filled"      -> R.drawable.ic_livenews_thumbs_double_up_filled
            "livenews_thumbs_double_down"           -> R.drawable.ic_livenews_thumbs_double_down
            "livenews_thumbs_double_down_filled"    -> R.drawable.ic_livenews_thumbs_double_down_filled
            "livenews_myfeed"                       -> R.drawable.ic_livenews_myfeed
            "livenews_myfeed_filled"                -> R.drawable.ic_livenews_myfeed_filled
            "livenews_history"                      -> R.drawable.ic_livenews_history
            "livenews_history_filled"               -> R.drawable.ic_livenews_history_filled
            "livenews_categories"                   -> R.drawable.ic_livenews_categories
            "livenews_categories_filled"            -> R.drawable.ic_livenews_categories_filled
            "livenews_premium"                      -> R.drawable.ic_livenews_premium
            "livenews_premium_filled"               -> R.drawable.ic_livenews_premium_filled
            "livenews_overview"                     -> R.drawable.ic_livenews_overview_filled
            "livenews_overview_filled"              -> R.drawable.ic_livenews_overview_filled
            "gdpr_necessary"                        -> R.drawable.ic_gdpr_necessary
            "gdpr_performance"                      -> R.drawable.ic_gdpr_performance
            "gdpr_readerinsight"                    -> R.drawable.ic_gdpr_readerinsight
            "mail_unopened"                         -> R.drawable.ic_mail_unopened
            "microphone"                            -> R.drawable.ic_microphone
            "microphone_filled"                     -> R.drawable.ic_microphone_filled
            "minus"                                 -> R.drawable.ic_minus
            "more"                                  -> R.drawable.ic_more
            "notification_bell"                     -> R.drawable.ic_notification_bell
            "notification_bell_filled"              -> R.drawable.ic_notification_bell_filled
            "notification_bell_cancel"              -> R.drawable.ic_notification_bell_off
            "profile_logo"                          -> R.drawable.ic_profile_logo
            "profile_logo_filled"                   -> R.drawable.ic_profile_logo_filled
            "profile_security"                      -> R.drawable.ic_profile_security
            "profile_myfeed"                        -> R.drawable.ic_profile_myfeed
            "pause"                                 -> R.drawable.ic_pause
            "play"                                  -> R.drawable.ic_play
            "play_article"                          -> R.drawable.ic_play_article
            "profilemenu_bookmarks"                 -> R.drawable.ic_profilemenu_bookmarks
            "recycle_bin"                           -> R.drawable.ic_recyclebin
            "refresh"                               -> R.drawable.ic_refresh
            "region"                                -> R.drawable.ic_region
            "revert"                                -> R.drawable.ic_revert
            "search"                                -> R.drawable.ic_search
            "share"                                 -> R.drawable.ic_share
            "settings_cog"                          -> R.drawable.ic_settings_cog
            "startuniverse_picker"                  -> R.drawable.ic_startuniverse_picker
            "universepicker"                        -> R.drawable.ic_universepicker
            "universepicker_filled"                 -> R.drawable.ic_universepicker_filled
            "universeswitcher_epaper_gea"           -> R.drawable.ic_universeswitcher_epaper_gea
            "universeswitcher_livenews_gea"         -> R.drawable.ic_universeswitcher_livenews_gea
            "webview"                               -> R.drawable.ic_webview
            "webview_filled"                        -> R.drawable.ic_webview_filled
            "chat_bubbles"                          -> R.drawable.ic_chat_bubbles
            "error"                                 -> R.drawable.ic_error
            "empty_bookmarks_placeholder"           -> R.drawable.ic_empty_bookmarks_placeholder
            "empty_questionmark"                    -> R.drawable.ic_empty_questionmark
            "search_placeholder"                    -> R.drawable.ic_search_placeholder
            "empty_downloads_placeholder"           -> R.drawable.ic_empty_downloads_placeholder
            "external_window"                       -> R.drawable.ic_external_window
            else                                    -> R.drawable.ic_android_black_24dp
        }

        /**
         * Asset-backed names leave the when at once through its return expressions, building a new
         * Typeface from the file on every call with nothing cached here. Every other branch only
         * yields a font resource id, which falls through to ResourcesCompat.getFont below. Null
         * and unrecognised names get R.font.inter, the same face as "Inter-Regular". Example:
         * "Lato-Bold" reads Fonts/lato_bold.ttf from the assets, while "Lato-Black" resolves
         * R.font.lato_black.
         */
        fun getFont(context: Context, fontName: String?): Typeface? {
            // Some fonts are loaded from assets, the rest from font resources
            val fontId = when(fontName) {
                "Lato-Regular"      -> return Typeface.createFromAsset(context.assets, "$fontsPath/lato_regular.ttf")
                "Lato-Medium"       -> return Typeface.createFromAsset(context.assets, "$fontsPath/lato_medium.ttf")
                "Lato"              -> return Typeface.createFromAsset(context.assets, "$fontsPath/lato.ttf")
                "Lato-Bold"         -> return Typeface.createFromAsset(context.assets, "$fontsPath/lato_bold.ttf")
                "Lato-Black"        -> R.font.lato_black
                "Lato-Heavy"        -> return Typeface.createFromAsset(context.assets, "$fontsPath/lato_heavy.ttf")
                "Lato-Light"        -> R.font.lato_light
                "Lato-Thin"         -> R.font.lato_thin
                "Inter-Regular"     -> R.font.inter
                "Inter-Bold"        -> R.font.inter_bold
                "Inter-SemiBold"    -> R.font.inter_semibold
                else                -> R.font.inter
            }
            // Reached only for resource-backed fonts; this overload of ResourcesCompat.getFont
            // loads the font synchronously for the given context.
            return ResourcesCompat.getFont(context, fontId)
        }


        /**
         * Maps an image key to a drawable id, returning 0 for null or unknown keys rather than a
         * placeholder, so callers must treat 0 as no image. The key "sn_e-paper_universe" keeps
         * its hyphen while the resource name drops it, so callers must send the hyphenated form.
         */
        fun getImage(imageName: String?): Int =
            when(imageName) {
                "velrotor_logo"            -> R.drawable.img_velrotor_logo
                "live_news_universe"        -> R.drawable.img_live_news_background
                "e_paper_universe"          -> R.drawable.img_e_paper_background
                "karjalainen_logo"          -> R.drawable.img_karjalainen_logo
                "salzburger_logo"           -> R.drawable.img_salzburger_logo
                "reutlinger_logo"           -> R.drawable.img_velrotor_logo
                "sn_main_universe"          -> R.drawable.img_sn_main_universe
                "sn_vorteile_universe"      -> R.drawable.img_sn_vorteile_universe
                "sn_e-paper_universe"       -> R.drawable.img_sn_epaper_universe
                "sn_karriere_universe"      -> R.drawable.img_sn_karriere_universe
                "sn_immobile_universe"      -> R.drawable.img_sn_immobile_universe
                "sn_podcast_universe"       -> R.drawable.img_sn_podcast_universe
                else                        -> 0
            }

        /**
         * Picks a background shape. Only two keys are recognised; everything else, null included,
         * returns shp_button_circle, so this method never yields 0.
         */
        fun getDrawable(drawableName: String?): Int =
            when(drawableName) {
                "input_field_background" -> R.drawable.shp_input_field_background
                "button_slider_selector" -> R.drawable.shp_button_slider_selector
                else -> R.drawable.shp_button_circle
            }
    }
}
