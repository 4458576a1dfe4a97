/*
 * Adds the JSON Accept, no-cache and Authorization headers to every request. The token is cached
 * in memory and read from the stored user while the cache is empty; clearToken forces that reload.
 */
package com.calteria.roast.api

import com.calteria.roast.AppData
import okhttp3.Interceptor
import okhttp3.Response

class ApiInterceptor : Interceptor {

    // Cached token, reloaded from the stored user while empty
    private var token = ""

    override fun intercept(chain: Interceptor.Chain): Response {

        var request = chain.request()

        val requestBuilder = request.newBuilder()
                .header("Accept", "application/json")
                .header("Cache-Control", "no-cache")
                .header("Authorization", resolveToken())

        request = requestBuilder.build()

        return chain.proceed(request)
    }

    fun clearToken() {
        this.token = ""
    }

    private fun resolveToken(): String {

        if (token.isEmpty()) {
            // With no stored user or token the cache stays empty, so the next request tries again,
            // and this one is sent with an empty Authorization value.
            token = AppData.getAuthUser()?.token ?: ""
        }

        return token
    }
}
