/*
 * Wraps three Retrofit calls (Velrotor authorize, Hasso authorize and Velrotor logout) as suspend
 * functions. Each one turns the enqueue callback into a coroutine result with suspendCoroutine and
 * hands back a fresh MutableLiveData that is filled by postValue. Every method checks its required
 * arguments first; if one is null it posts an error or false value and returns at once, with no
 * request made. Otherwise it builds the service from its Retrofit holder, enqueues the call, and
 * resumes the continuation once from onResponse or onFailure. Because postValue delivers later on
 * the main thread, callers should observe the returned LiveData rather than read it straight away.
 */
package com.velrotor.hybrid.authenticateModule

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.gson.JsonObject
import com.velrotor.hybrid.authenticateModule.authenticate.AuthorizeInterface
import com.velrotor.hybrid.authenticateModule.authenticate.LogoutInterface
import com.velrotor.hybrid.authenticateModule.authenticate.LogoutResponseKt
import com.velrotor.hybrid.authenticateModule.authenticate.RetrofitInstanceAuthorize
import com.velrotor.hybrid.authenticateModule.authenticate.RetrofitInstanceLogout
import com.velrotor.hybrid.authenticateModule.hasso.HassoInterface
import com.velrotor.hybrid.authenticateModule.hasso.HassoResponseKt
import com.velrotor.hybrid.authenticateModule.hasso.RetrofitInstanceHasso
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.regex.Matcher
import java.util.regex.Pattern

class AuthRepository() {

    /**
     * Only customer and state are required; code may be null and is passed through to authorize as
     * it is. The result is the text after "client_token" in the headers of a 302 response; any
     * other status, or no match, leaves the LiveData empty.
     */
    suspend fun authorizeVelrotorUserAgainstCredentials(customer: String?, code: String?, state: String? = null): LiveData<String> {

        val loggedInCustomerCode = MutableLiveData<String>()
        // state defaults to null, so a caller that leaves it out always gets the error string back
        // instead of a request.
        return if (customer != null && state != null) {
            val authorizeInterface = RetrofitInstanceAuthorize.getAuthorizeRetrofitInstanceAuth().create(AuthorizeInterface::class.java)

            suspendCoroutine { continuation ->
                authorizeInterface.authorize(customer, code, state)
                        .enqueue(object : Callback<JsonObject> {
                            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                                // The client token is read from the redirect headers
                                if (response.code() == 302) {
                                    // The lookbehind starts the match just after "client_token"
                                    // and runs to the end of that header line, because "." does
                                    // not match a newline.
                                    val pattern: Pattern = Pattern.compile("(?<=client_token).*")
                                    val matcher: Matcher = pattern.matcher(response.raw().headers.toString())
                                    if (matcher.find()) {
                                        // group(0) is the whole match, and it is present once
                                        // find() has returned true.
                                        val fullId = matcher.group(0)!!
                                        // For example, if the header text holds
                                        // "client_token=abc", the match is "=abc", and dropping
                                        // the first character leaves "abc".
                                        val customerId = fullId.substring(1)
                                        loggedInCustomerCode.postValue(customerId)
                                        // Logs only whether a token was found, not the token
                                        // itself.
                                        Log.d("AuthRepository", "Velrotor authorize: isSuccessful - Velrotor token generated: ${customerId.isNotEmpty()}")
                                    }  // End if
                                }
                                // Resumes on every response, with or without a token, so the
                                // caller is never left suspended.
                                continuation.resume(loggedInCustomerCode)
                            } //End onResponse()

                            // Nothing is posted on failure, so observers see no value at all
                            // rather than an error.
                            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                                Log.d("AuthRepository", "Velrotor authorize: onFailure - authenticateUserAgainstCatalog")
                                continuation.resume(loggedInCustomerCode)
                            } // End onFailure()
                        })
            }
        } else {
            // The error text travels on the same LiveData as a real token, so observers cannot
            // tell the two apart by type.
            loggedInCustomerCode.postValue("Input values cannot be null")
            loggedInCustomerCode
        }
    }

    /**
     * username, password, clientId, clientSecret and responseType are required; redirectUri may be
     * null and is passed through.
     */
    suspend fun authorizeHassoUserAgainstCredentials(
            username: String? = null,
            password: String? = null,
            clientId: String? = null,
            clientSecret: String? = null,
            responseType: String? = null,
            redirectUri: String? = null): LiveData<HassoResponseKt> {
        val hassoAuthorize = MutableLiveData<HassoResponseKt>()

        return if (username != null && password != null && clientId != null && clientSecret != null && responseType != null) {
            val hassoInterface = RetrofitInstanceHasso.getAuthRetrofitInstanceHasso().create(HassoInterface::class.java)


            suspendCoroutine { continuation ->
                hassoInterface.authorizeHasso(username, password, clientId, clientSecret, responseType, 1, redirectUri)
                        .enqueue(object : Callback<HassoResponseKt> {
                            override fun onResponse(call: Call<HassoResponseKt>, response: Response<HassoResponseKt>) {
                                // Only a 2xx response posts a value, and that value is the body,
                                // which may itself be null. Other status codes post nothing.
                                if (response.isSuccessful) {
                                    hassoAuthorize.postValue(response.body())
                                    Log.d("AuthRepository", "HASSO: isSuccessful - ${response.body()}")
                                }
                                continuation.resume(hassoAuthorize)
                            }   //End onResponse()

                            override fun onFailure(call: Call<HassoResponseKt>, t: Throwable) {
                                Log.d("AuthRepository", "HASSO: onFailure - authorizeHassoUserAgainstCredentials")
                                // If t has no cause, this field becomes the text "null" rather
                                // than a message.
                                hassoAuthorize.postValue(HassoResponseKt(t.cause.toString(), "", "Failed to login", "", ""))
                                continuation.resume(hassoAuthorize)
                            }   //End onFailure()
                        }) // End enqueue()
            } // End suspendCoroutine
        } else {
            // Uses the same shape as the failure case, with a fixed message in the first field.
            hassoAuthorize.postValue(HassoResponseKt("Input values cannot be null", "", "Failed to login", "", ""))
            hassoAuthorize
        }
    }

    suspend fun logoutVelrotorUser(clientTokenVelrotor: String? = null): LiveData<LogoutResponseKt> {
        val logout = MutableLiveData<LogoutResponseKt>()
        return if (clientTokenVelrotor != null) {
            val logoutInterface = RetrofitInstanceLogout.getLogoutRetrofitInstance().create(LogoutInterface::class.java)


            suspendCoroutine { continuation ->
                logoutInterface.logout(clientTokenVelrotor)
                        .enqueue(object : Callback<LogoutResponseKt> {
                            override fun onResponse(call: Call<LogoutResponseKt>, response: Response<LogoutResponseKt>) {
                                // Only status 200 posts true. Any other status posts nothing,
                                // while a network failure or a null token posts false.
                                if (response.code() == 200) {
                                    Log.d("AuthRepository", "Velrotor logout: isSuccessful - ${response.body()}")
                                    logout.postValue(LogoutResponseKt(true))
                                }
                                continuation.resume(logout)
                            }   //End onResponse()

                            override fun onFailure(call: Call<LogoutResponseKt>, t: Throwable) {
                                Log.d("AuthRepository", "Velrotor logout: onFailure - logoutVelrotorUser")
                                logout.postValue(LogoutResponseKt(false))
                                continuation.resume(logout)
                            }   //End onFailure()
                        }) // End enqueue()
            } // End suspendCoroutine
        } else {
            logout.postValue(LogoutResponseKt(false))
            logout
        }
    }
}
