/*
 * Singleton Retrofit client for fetching files from a fixed media host. It uses a plain
 * OkHttpClient with no custom SSL, authentication, headers or connectivity check. No converter is
 * added, so only raw ResponseBody results are used. The client is built eagerly in init on the
 * first getInstance call.
 */
package com.calteria.roast.api

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory

class DownloadClient private constructor() {

    val downloadInterface: DownloadInterface

    /**
     * Default builder: OkHttp's standard 10-second timeouts apply.
     */
    private fun createOkHttpClient(): OkHttpClient {

        return OkHttpClient.Builder()
                .build()
    }

    init {

        // Retrofit requires the base URL to end with "/"; the @Url values in DownloadInterface can
        // also be absolute and replace it.
        val retrofit = Retrofit.Builder()
                .baseUrl("https://cdn.example/media/")
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(createOkHttpClient())
                .build()

        downloadInterface = retrofit.create(DownloadInterface::class.java)
    }

    companion object {

        @Volatile
        private var instance: DownloadClient? = null

        fun getInstance(): DownloadClient {

            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = DownloadClient()
                    }
                }
            }

            return instance!!

        }
    }


}
