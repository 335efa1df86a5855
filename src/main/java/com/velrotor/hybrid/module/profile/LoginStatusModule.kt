/*
 * Shows a profile card whose icon, hint, button label and e-mail come from navigation state, and
 * logs the user out on request. When attached, the module takes the first destination of its
 * navigation configuration and hands the card to WrapViewInConfiguration, which routes its state
 * updates to setStatusOnView. That method has two cases. In the selected state the button calls
 * logout. In any other state, tapping the card or the button navigates to the destination's
 * target. logout clears two global preferences at once, then uses a lifecycle-bound coroutine to
 * call the repository's logout and wipe the stored credentials.
 */
package com.velrotor.hybrid.module.profile

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.coroutineScope

import com.velrotor.core.ApplicationCoreModuleContainerUXInterface
import com.velrotor.core.ConfigurationAccessor
import com.velrotor.core.Core
import com.velrotor.core.Navigation
import com.velrotor.core.ValidationCore
import com.velrotor.core.util.ThemeColor
import com.velrotor.hybrid.Module
import com.velrotor.hybrid.NativeMapper
import com.velrotor.hybrid.R
import com.velrotor.hybrid.applyBackgroundTheme
import com.velrotor.hybrid.applyDrawableColorTheme
import com.velrotor.hybrid.applyFontTheme
import com.velrotor.hybrid.authenticateModule.AuthRepository
import com.velrotor.hybrid.ui.WrapViewInConfiguration

import kotlinx.coroutines.launch

class LoginStatusModule(
    containerPage: ApplicationCoreModuleContainerUXInterface,
    moduleId: String,
    context: Context,
    lifecycle: Lifecycle?
) : Module(containerPage, moduleId, context, lifecycle) {

    /**
     * With this as root, inflate attaches the layout to the module and returns the module itself,
     * so moduleLayout and its click listener refer to the whole module view.
     */
    private val moduleLayout = View.inflate(
        context,
        R.layout.profile_status_module,
        this
    )

    /**
     * Each !! requires the id to exist in profile_status_module; a missing view makes construction
     * fail with a NullPointerException.
     */
    private val profileBackground: ConstraintLayout =
        moduleLayout.findViewById(R.id.profile_status_layout)!!
    private val profileIcon: ImageView =
        moduleLayout.findViewById(R.id.profile_status_profile_logo)!!
    private val userEmailView: TextView =
        moduleLayout.findViewById(R.id.profile_status_user_email)!!
    private val hintTextView: TextView =
        moduleLayout.findViewById(R.id.profile_status_help_text)!!
    private val loginButton: TextView =
        moduleLayout.findViewById(R.id.profile_status_logout_button)!!

    /**
     * Theme keys, listed in themeProperties and resolved in applyTheme, where each font key is
     * paired with a color key.
     */
    private val userEmailFont = "menu_h3"
    private val userEmailColor = "content_element_color"
    private val hintTextFont = "menu_item"
    private val hintTextColor = "content_detail_color"
    private val brandColor = "brandColor_primary"
    private val iconColor = "content_color_tertiary"
    private val buttonFont = "button_small"
    private val buttonFontColor = "content_element_accent_color"

    override fun themeProperties() = listOf(
        userEmailFont,
        userEmailColor,
        hintTextFont,
        hintTextColor,
        brandColor,
        iconColor,
        buttonFont,
        buttonFontColor,
    )

    override fun attached() {
        // first() throws NoSuchElementException when the configuration has no destinations, so at
        // least one is required; its target is also where the card and button navigate outside the
        // selected state.
        val profileModuleDestination =
            (module as ConfigurationAccessor).getNavigation().destinations.first()

        // The callback runs for each state the wrapper delivers, so setStatusOnView must set every
        // view and listener again each time.
        WrapViewInConfiguration(
            view = profileBackground,
            navigationItem = profileModuleDestination,
            lifecycle = lifecycle
        ).setCustomUpdateState { state ->
            setStatusOnView(state, profileModuleDestination.target)
        }

        // super.attached runs only after the wrapper and its callback are in place.
        super.attached()
    }

    override fun applyTheme() {
        super.applyTheme()

        val backgroundColor = module.getThemeColor(ThemeColor.CARD_BACKGROUND)
        profileBackground.applyBackgroundTheme(backgroundColor)
        loginButton.applyBackgroundTheme(backgroundColor)
        userEmailView.applyFontTheme(module.getThemeFont(userEmailFont, userEmailColor))
        hintTextView.applyFontTheme(module.getThemeFont(hintTextFont, hintTextColor))
        loginButton.applyBackgroundTheme(module.getThemeColor(brandColor))
        loginButton.applyFontTheme(module.getThemeFont(buttonFont, buttonFontColor))
        profileIcon.applyDrawableColorTheme(module.getThemeColor(iconColor))
    }

    private fun setStatusOnView(state: Navigation.State, loginTarget: String) {
        profileIcon.setImageResource(NativeMapper.getIcon(state.icon))
        // A missing extra yields null text; an extra that is not a String throws
        // ClassCastException.
        hintTextView.text = state.extras["NoteText"] as String?
        loginButton.text = state.extras["ButtonText"] as String?


        if (state.stateType == Navigation.StateType.SELECTED) {
            // Selected: show the stored e-mail and let the button log out
            userEmailView.text = Core.applicationCore.readGlobalPreference("UserEmail") as String?
            moduleLayout.setOnClickListener {}
            // The empty listener replaces any navigation listener installed by an earlier
            // non-selected state, so tapping the card does nothing while selected.
            loginButton.setOnClickListener { logout() }
        } else {
            // Outside the selected state the e-mail comes from the state extras instead of the
            // stored preference.
            userEmailView.text = state.extras["UserEmail"] as String?
            moduleLayout.setOnClickListener {
                Core.applicationCore.navigateTo(loginTarget)
            }
            loginButton.setOnClickListener {
                Core.applicationCore.navigateTo(loginTarget)
            }
        }

    }

    private fun logout() {
        // Both preferences are cleared synchronously, before the coroutine starts, so they are
        // empty even if the coroutine never runs.
        Core.applicationCore.writeGlobalPreference("UserLoggedIn", "")
        Core.applicationCore.writeGlobalPreference("UserEmail", "")

        // With a null lifecycle nothing below runs, so there is no repository logout and the
        // credentials stay stored; the coroutine is cancelled along with the lifecycle's scope.
        lifecycle?.coroutineScope?.launch {
            val authRepo = AuthRepository()

            val config = ValidationCore.CredentialsConfiguration.loadDefaultOrInit()
            val customFields = config.credentials.customFields

            val clientToken =
                customFields?.get("client_token")

            // The repository logout is only attempted when the custom fields hold a client_token,
            // whose value is passed as a string.
            clientToken?.let { authRepo.logoutVelrotorUser(it.toString()) }

            // Clear the stored credentials, including the custom fields
            config.credentials.username = ""
            config.credentials.password = ""

            // Replacing customFields also drops client_token, so a later logout finds no token to
            // send.
            config.credentials.customFields = emptyMap()

            config.updateConfiguration()

            // UserLoggedIn is written empty a second time, after the repository call and
            // configuration update have finished.
            Core.applicationCore.writeGlobalPreference(
                "UserLoggedIn",
                ""
            )
        }
    }

    override fun defaultHeight() = ViewGroup.LayoutParams.WRAP_CONTENT
}
