/*
 * Shows the user's account details: a username row, a login status row and a description card with
 * optional body text. The constructor inflates the layout and binds every view once. attached
 * reads the label and status texts from the module configuration and posts the view updates to the
 * main thread. isLoggedIn decides from a global preference whether the email and logged-in text
 * are shown. applyTheme styles the cards and texts and colours the status by the same login check.
 */
package com.velrotor.hybrid.module.profile

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import com.velrotor.core.ApplicationCoreModuleContainerUXInterface
import com.velrotor.core.ConfigurationAccessor
import com.velrotor.core.Core
import com.velrotor.core.ValidationCore
import com.velrotor.core.util.ThemeColor
import com.velrotor.core.util.ThemeEnum
import com.velrotor.core.util.ThemeFont
import com.velrotor.hybrid.Module
import com.velrotor.hybrid.R
import com.velrotor.hybrid.applyBackgroundTheme
import com.velrotor.hybrid.applyFontColor
import com.velrotor.hybrid.applyFontTheme
import com.velrotor.hybrid.authenticateModule.AuthRepository

/**
 * A module designed to display a user's account information.
 *
 * Example:
 * ```json
 * {
 *    "ModuleType": "AccountInformation",
 *    "Id": "1",
 * }
 * ```
 */
class AccountInformationModule(
    containerPage: ApplicationCoreModuleContainerUXInterface,
    moduleId: String,
    context: Context,
    lifecycle: Lifecycle?
) : Module(
    containerPage,
    moduleId,
    context,
    lifecycle
) {
    /**
     * These view references are bound once in init from the inflated layout and are never
     * reassigned afterwards.
     */
    private val view: View
    private val userInfoCardLayout: LinearLayout
    private val usernameLabelView: TextView
    private val usernameTextView: TextView
    private val loginStatusLabel: TextView
    private val loginStatusTextView: TextView
    private val descriptionCardLayout: LinearLayout
    private val descriptionDivider: View
    private val descriptionHeader: TextView
    private val optionalTextView: TextView
    private var loggedInColor: Color? = null
    private var loggedOutColor: Color? = null

    /**
     * Lists the theme keys this module uses, converted from the theme enums to their string keys;
     * they match the fonts and colours that applyTheme requests.
     */
    override fun themeProperties(): List<String> = listOf<ThemeEnum>(
        ThemeFont.MENU_BODY,
        ThemeFont.MENU_ITEM,
        ThemeColor.CONTENT_ELEMENT,
        ThemeColor.CARD_BACKGROUND,
        ThemeColor.BRAND_PRIMARY,
        ThemeColor.ERROR_PRIMARY
    ).map { it.key }

    /**
     * Inflates the layout into this module and looks up each view; the !! makes construction fail
     * at once if the layout lacks any of these ids.
     */
    init {
        view = inflate(context, R.layout.profile_account_information, this)
        userInfoCardLayout = view.findViewById(R.id.status_vertical_layout)!!
        usernameLabelView = view.findViewById(R.id.username_label)!!
        usernameTextView = view.findViewById(R.id.username_textview)!!
        loginStatusLabel = view.findViewById(R.id.status_label)!!
        loginStatusTextView = view.findViewById(R.id.login_status)!!
        descriptionCardLayout = view.findViewById(R.id.description_vertical_layout)!!
        descriptionDivider = view.findViewById(R.id.description_divider)!!
        descriptionHeader = view.findViewById(R.id.description_header)!!
        optionalTextView = view.findViewById(R.id.description_body)!!
    }

    override fun attached() {
        // All texts are read synchronously on attach; only OptionalText is fetched with the OrNull
        // variant, so it alone is treated as possibly absent.
        val loggedInStatusText: String = (module as ConfigurationAccessor).getPropertyString("LoggedInText")
        val loggedOutStatusText: String = (module as ConfigurationAccessor).getPropertyString("LoggedOutText")
        val descriptionText: String = (module as ConfigurationAccessor).getPropertyString("DescriptionText")
        val optionalText: String? = module.getPropertyStringOrNull("OptionalText")
        val usernameLabel: String = (module as ConfigurationAccessor).getPropertyString("UsernameLabel")
        val statusLabel: String = (module as ConfigurationAccessor).getPropertyString("StatusLabel")
        // The view updates are posted to the main looper, so they run later on the main thread,
        // after super.attached() below has already returned.
        Handler(Looper.getMainLooper()).post {
            usernameLabelView.text = usernameLabel
            loginStatusLabel.text = statusLabel
            // Login state is checked when the posted block runs. When logged in, the stored
            // UserEmail and the logged-in text are shown; otherwise the username value is hidden
            // and the logged-out text is shown.
            if (isLoggedIn()) {
                // A missing preference yields null here, which leaves the username text empty
                // rather than hiding it.
                val userEmail = Core.applicationCore.readGlobalPreference("UserEmail") as String?
                usernameTextView.text = userEmail
                usernameTextView.visibility = View.VISIBLE
                loginStatusTextView.text = loggedInStatusText
            } else {
                usernameTextView.visibility = View.GONE
                loginStatusTextView.text = loggedOutStatusText
            }
            descriptionHeader.text = descriptionText
            // A null, empty or whitespace-only OptionalText hides both the divider and the body,
            // leaving only the header in the description card.
            if (!optionalText.isNullOrBlank()) {
                optionalTextView.text = optionalText
                descriptionDivider.visibility = View.VISIBLE
                optionalTextView.visibility = View.VISIBLE
            } else {
                descriptionDivider.visibility = View.GONE
                optionalTextView.visibility = View.GONE
            }
        }
        super.attached()
    }

    /**
     * Read the global preference "UserLoggedIn" and return true if the user is logged in
     */
    private fun isLoggedIn(): Boolean {
        // Accepts the preference stored either as text or as a Boolean. Only the exact string
        // 'true' or Boolean true counts as logged in, so 'True', an empty string or a missing
        // value all give false.
        return when (val loggedIn: Any? = Core.applicationCore.readGlobalPreference("UserLoggedIn")) {
            is String -> {
                loggedIn == "true"
            }
            is Boolean -> {
                loggedIn
            }
            else -> {
                false
            }
        }
    }


    private suspend fun logout() {
        val configuration = ValidationCore.CredentialsConfiguration.loadDefaultOrInit()
        val clientToken =  configuration.credentials.customFields?.get("client_token").toString()
        val repository = AuthRepository()
        repository.logoutVelrotorUser(clientToken)

        configuration.credentials.username = ""
        configuration.credentials.password = ""
        configuration.credentials.customFields = mapOf()

        Core.applicationCore.writeGlobalPreference("UserLoggedIn", "")

        Core.applicationCore.navigateTo("Application:pop()")
    }

    /**
     * Cards get the card background; labels and body use MENU_BODY, while values and the header
     * use MENU_ITEM, all in the content-element colour.
     */
    override fun applyTheme() {
        super.applyTheme()
        userInfoCardLayout.applyBackgroundTheme(module.getThemeColor(ThemeColor.CARD_BACKGROUND))
        descriptionCardLayout.applyBackgroundTheme(module.getThemeColor(ThemeColor.CARD_BACKGROUND))
        usernameLabelView.applyFontTheme(module.getThemeFont(ThemeFont.MENU_BODY, ThemeColor.CONTENT_ELEMENT))
        usernameTextView.applyFontTheme(module.getThemeFont(ThemeFont.MENU_ITEM, ThemeColor.CONTENT_ELEMENT))
        loginStatusLabel.applyFontTheme(module.getThemeFont(ThemeFont.MENU_BODY, ThemeColor.CONTENT_ELEMENT))
        loginStatusTextView.applyFontTheme(module.getThemeFont(ThemeFont.MENU_ITEM, ThemeColor.CONTENT_ELEMENT))
        descriptionHeader.applyFontTheme(module.getThemeFont(ThemeFont.MENU_ITEM, ThemeColor.CONTENT_ELEMENT))
        optionalTextView.applyFontTheme(module.getThemeFont(ThemeFont.MENU_BODY, ThemeColor.CONTENT_ELEMENT))

        // Login state is read again here, apart from attached, to colour the status text with the
        // brand colour when logged in and the error colour when logged out.
        if (isLoggedIn()) {
            loginStatusTextView.applyFontColor(module.getThemeColor(ThemeColor.BRAND_PRIMARY))
        } else {
            loginStatusTextView.applyFontColor(module.getThemeColor(ThemeColor.ERROR_PRIMARY))
        }
    }

    override fun defaultHeight(): Int {
        return ViewGroup.LayoutParams.WRAP_CONTENT
    }

    companion object {

        /**
         * Matches the ModuleType value shown in the configuration example.
         */
        const val MODULE_TYPE = "AccountInformation"
    }
}
