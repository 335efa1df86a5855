/*
 * Builds the Retrofit for the SSO authorize path, sharing one OkHttpClient that the companion
 * creates. Logging is turned off and Stetho still sees the traffic. The timeouts match the other
 * clients: 5 s to connect and 2 s to read or write.
 */
package com.velrotor.hybrid.authenticateModule.hasso

import com.facebook.stetho.okhttp3.StethoInterceptor
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

class RetrofitInstanceHasso {

    companion object {
        const val AUTHORIZE_HASSO = "authorize"

        private const val BASE_URL = "https://sso.news-portal.example/auth/"
        private val interceptor = HttpLoggingInterceptor().apply {
            // NONE logs nothing.
            level = HttpLoggingInterceptor.Level.NONE
        }
        private const val INTERCEPTOR_WRITE_TIMEOUT = 2L
        private const val INTERCEPTOR_CONNECTION_TIMEOUT = 5L
        private const val INTERCEPTOR_READ_TIMEOUT = 2L
        /**
         * Lenient mode accepts JSON that strict Gson would reject.
         */
        private var gson: Gson = GsonBuilder().setLenient().create()
        /**
         * Neither plain nor HTTP-to-HTTPS redirects are followed, so a 3xx reply reaches the
         * caller as-is, with its Location header.
         */
        private val client: OkHttpClient = OkHttpClient.Builder()
            .addInterceptor(interceptor)
            .addNetworkInterceptor(StethoInterceptor())
            .connectTimeout(INTERCEPTOR_CONNECTION_TIMEOUT, TimeUnit.SECONDS)
            .readTimeout(INTERCEPTOR_READ_TIMEOUT, TimeUnit.SECONDS)
            .writeTimeout(INTERCEPTOR_WRITE_TIMEOUT, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .build()

        fun getAuthRetrofitInstanceHasso(): Retrofit {


            // Order matters here. Retrofit tries converter factories in turn, so String and
            // primitive bodies pass through Scalars unchanged, and only other types reach the
            // lenient Gson.
            return Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(client)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()
        }


    }
}
