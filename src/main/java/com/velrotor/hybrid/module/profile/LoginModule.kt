/*
 * Builds the login form in its constructor and wires the button once the module is attached. Each
 * tap runs the sign-in in the lifecycle's coroutine scope, then stores the credentials and
 * preferences and navigates.
 */
package com.velrotor.hybrid.module.profile

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.coroutineScope
import com.velrotor.core.ApplicationCoreModuleContainerUXInterface
import com.velrotor.core.Core
import com.velrotor.core.NavigationHelper
import com.velrotor.core.ValidationCore
import com.velrotor.hybrid.Module
import com.velrotor.hybrid.R
import com.velrotor.hybrid.authenticateModule.AuthRepository
import kotlinx.coroutines.launch

/**
 * Signs in with the publisher's account: the token the sign-in returns is kept with the stored
 * credentials, so the licence check sends it, and the issue in the module's PublicationKey opens.
 * A refused sign-in shows an error and keeps nothing.
 */
class LoginModule(
    containerPage: ApplicationCoreModuleContainerUXInterface,
    moduleId: String,
    context: Context,
    lifecycle: Lifecycle?
) : Module(containerPage, moduleId, context, lifecycle) {

    /**
     * Inflating with this as root attaches the layout to the module and returns the module itself,
     * so the lookups below search its children.
     */
    private val moduleLayout = View.inflate(context, R.layout.login_module, this)
    /**
     * Each lookup uses !!, so a layout missing one of these ids throws while the module is being
     * built.
     */
    private val usernameField: EditText = moduleLayout.findViewById(R.id.username_edit_field)!!
    private val passwordField: EditText = moduleLayout.findViewById(R.id.password_edit_field)!!
    private val errorText: TextView = moduleLayout.findViewById(R.id.login_error_text)!!
    private val confirmButton: Button = moduleLayout.findViewById(R.id.login_confirm_button)!!

    override fun attached() {
        confirmButton.setOnClickListener { login() }
        super.attached()
    }

    private fun login() {
        val username = usernameField.text.toString()
        val password = passwordField.text.toString()
        // Clears any earlier error before the new attempt.
        errorText.visibility = View.GONE
        // With a null lifecycle nothing runs. The launched work is cancelled when that lifecycle
        // is destroyed.
        lifecycle?.coroutineScope?.launch {
            val clientToken = AuthRepository()
                .authorizeVelrotorUserAgainstCredentials(username, password, module.getPropertyString("state", moduleId))
                .value
            // A null or empty token counts as a refusal: the entered text stays and nothing is
            // saved.
            if (clientToken.isNullOrEmpty()) {
                errorText.text = Core.translate("Login failed")
                errorText.visibility = View.VISIBLE
                return@launch
            }
            val config = ValidationCore.CredentialsConfiguration.loadDefaultOrInit()
            config.credentials.username = username
            config.credentials.password = password
            // Assigns a new one-entry map, so any custom fields stored before are replaced.
            config.credentials.customFields = mapOf("client_token" to clientToken)
            config.updateConfiguration()
            Core.applicationCore.writeGlobalPreference("UserLoggedIn", "true")
            Core.applicationCore.writeGlobalPreference("UserEmail", username)
            val publicationKey = module.getPropertyString("PublicationKey", "")
            // An empty PublicationKey leaves the user on this module. Otherwise it asks for
            // popAndNavigateTo with the spread viewer for that key at "1".
            if (publicationKey.isNotEmpty()) {
                Core.applicationCore.navigateTo("Application:popAndNavigateTo(path='${NavigationHelper.buildViewerSpread(publicationKey, "1")}')")
            }
        }
    }
}
