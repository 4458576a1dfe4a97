/*
 * Singleton that builds the Retrofit ApiInterface on one OkHttpClient with custom SSL, Gson date
 * parsing and 15-second timeouts. Each request first passes the connectivity check, then
 * ApiInterceptor adds headers, and ApiAuthenticator handles 401 replies. The connected flag starts
 * false, so setConnected(true) must run before calls succeed. resetClients clears the cached token
 * and the refresh count.
 */
package com.calteria.roast.api

import com.google.gson.GsonBuilder
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.util.Date
import java.util.concurrent.TimeUnit

class ApiClient private constructor() {

    /**
     * Built on the first apiInterface access, which in turn creates the SSL helper, interceptor
     * and authenticator lazily.
     */
    private val mApiInterface: ApiInterface by lazy {
        val retrofit = Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(buildGsonConverterFactory())
                .client(buildOkHttpClient())
                .build()

        retrofit.create(ApiInterface::class.java)
    }
    private val mSSLHelper by lazy { CertificateSslFactory() }
    private val mApiInterceptor by lazy { ApiInterceptor() }
    /**
     * Gets the same interceptor instance the client uses, so its clearToken empties the cache that
     * real requests read.
     */
    private val mApiAuthenticator by lazy { ApiAuthenticator(mSSLHelper, mApiInterceptor) }
    private var connected = false

    val apiInterface: ApiInterface
        get() = mApiInterface

    fun setConnected(connected: Boolean) {
        this.connected = connected
    }

    fun resetClients() {
        mApiInterceptor.clearToken()
        mApiAuthenticator.resetRetryCount()
    }

    private fun buildOkHttpClient(): OkHttpClient {

        return OkHttpClient.Builder()
                .sslSocketFactory(mSSLHelper.getSocketFactory(), mSSLHelper.getTrustManager())
                .authenticator(mApiAuthenticator)
                .addInterceptor(Interceptor { chain -> proceedWithConnectivityCheck(chain) })
                .addInterceptor(mApiInterceptor)
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .build()
    }

    /**
     * Throwing here fails the call before any network I/O.
     */
    private fun proceedWithConnectivityCheck(chain: Interceptor.Chain): Response {
        if (!connected) {
            throw NoInternetException("Not connected to internet")
        }

        return chain.proceed(chain.request())
    }

    /**
     * Only Date fields go through DateDeserializer; everything else uses Gson's defaults.
     */
    private fun buildGsonConverterFactory(): GsonConverterFactory {

        val gson = GsonBuilder()
                .registerTypeAdapter(Date::class.java, DateDeserializer())
                .create()

        return GsonConverterFactory.create(gson)
    }


    companion object {

        /**
         * The server's base URL. The system property api.base.url points runs and tests at
         * another server.
         */
        val BASE_URL: String = System.getProperty("api.base.url") ?: "https://api.example/v1/"

        @Volatile
        private var instance: ApiClient? = null

        /**
         * Double-checked locking: the volatile field lets other threads see the instance once it
         * is set, and the inner check stops two threads from each creating one.
         */
        fun getInstance(): ApiClient {

            if (instance == null) {

                synchronized(this) {
                    if (instance == null) {
                        instance = ApiClient()
                    }
                }
            }

            return instance!!
        }
    }
}
