/*
 * Exposes the three AuthRepository operations to the UI layer. Each call is passed through
 * unchanged inside withContext(Dispatchers.IO) and returns the repository's LiveData. These are
 * suspend functions, so they must be called from a coroutine, for example one started in the
 * caller's scope.
 */
package com.velrotor.hybrid.authenticateModule

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.velrotor.hybrid.authenticateModule.authenticate.LogoutResponseKt
import com.velrotor.hybrid.authenticateModule.hasso.HassoResponseKt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AuthViewModel (application: Application) : AndroidViewModel(application) {

    /**
     * The repository has no fields, and each call creates its own LiveData, so separate calls
     * never share a result holder.
     */
    private val authRepository = AuthRepository()

    /**
     * withContext runs the null check and request setup on an IO thread. The function returns once
     * the repository resumes from its Retrofit callback.
     */
    suspend fun authorizeVelrotor (customer: String?, code: String?, state: String? = null): LiveData<String> = withContext(Dispatchers.IO){
        authRepository.authorizeVelrotorUserAgainstCredentials(customer, code, state)
    }

    /**
     * The defaults match the repository's, so leaving out any of the first five arguments returns
     * the "Input values cannot be null" response without a request.
     */
    suspend fun authorizeHasso (
        username: String? = null,
        password: String? = null,
        clientId: String? = null,
        clientSecret: String? = null,
        responseType: String? = null,
        redirectUri: String? = null): LiveData<HassoResponseKt> = withContext(Dispatchers.IO){
        authRepository.authorizeHassoUserAgainstCredentials(
                username,
                password,
                clientId,
                clientSecret,
                responseType,
                redirectUri)
    }

    /**
     * A null token, which is the default, gives a false result without contacting the server.
     */
    suspend fun logout (clientTokenVelrotor: String? = null): LiveData<LogoutResponseKt> = withContext(Dispatchers.IO){
        authRepository.logoutVelrotorUser(clientTokenVelrotor)
    }
}
