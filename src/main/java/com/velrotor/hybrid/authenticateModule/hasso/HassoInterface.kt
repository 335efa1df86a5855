/*
 * Declares the sign-on authorize request. authorizeHasso only builds a Call, which sends nothing
 * until it is executed or enqueued.
 */
package com.velrotor.hybrid.authenticateModule.hasso

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * The single sign-on authorize call: the user's credentials and the client's, posted form-encoded.
 */
interface HassoInterface {

    @FormUrlEncoded
    @POST(RetrofitInstanceHasso.AUTHORIZE_HASSO)
    fun authorizeHasso(
        @Field("username") username: String,
        @Field("password") password: String,
        @Field("client_id") clientId: String,
        @Field("client_secret") clientSecret: String,
        @Field("response_type") responseType: String,
        @Field("remember") remember: Int,
        @Field("redirect_uri") redirectUri: String?
    ): Call<HassoResponseKt>

}
