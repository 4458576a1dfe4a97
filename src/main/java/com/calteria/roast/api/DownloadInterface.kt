/*
 * Fetches files from a URL passed on each call. @Streaming leaves the body unbuffered, so the
 * caller reads and closes it. The Call variant suits callbacks or execute, and the Single variant
 * suits Rx.
 */
package com.calteria.roast.api

import io.reactivex.Single
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Streaming
import retrofit2.http.Url

interface DownloadInterface {

    @GET
    @Streaming
    fun downloadFile(@Url url: String): Call<ResponseBody>

    @GET
    @Streaming
    fun downloadFileRx(@Url url: String): Single<ResponseBody>
}
