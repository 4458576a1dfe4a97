/*
 * Retrofit declaration of the REST endpoints relative to ApiClient.BASE_URL, returning RxJava
 * types. Single is used for one result, Observable for message sends, and Completable where only
 * success matters. Form endpoints send @Field values; the audio upload is multipart.
 */
package com.calteria.roast.api

import com.calteria.roast.chat.audio.AudioPost
import com.calteria.roast.chat.message.Message
import com.calteria.roast.contact.Contact
import com.calteria.roast.intro.auth.AuthUser
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiInterface {

    @FormUrlEncoded
    @POST("auth")
    fun loginWithAccessToken(@Field("deviceId") deviceId: Long?,
                             @Field("accessToken") accessToken: String?): Single<AuthUser>


    /**
     * The default lets callers omit the platform.
     */
    @GET("app/version")
    fun checkVersion(@Query("platform") platform: String = "android"): Single<Int>

    /**
     * Same message path as sendMessage, but as a multipart upload with the audio file part and
     * userId and localId as text parts.
     */
    @Multipart
    @POST("message")
    fun sendAudioMessage(@Part audio: MultipartBody.Part,
                         @Part("userId") user: RequestBody,
                         @Part("localId") localId: RequestBody): Observable<Message>

    /**
     * Form variant that refers to audio by audioId instead of uploading a file.
     */
    @POST("message")
    @FormUrlEncoded
    fun sendMessage(@Field("userId") userId: Long,
                    @Field("localId") localId: String,
                    @Field("audioId") audioId: Long): Observable<Message>

    @PATCH("message/{id}")
    fun markMessageAsRead(@Path("id") messageId: Long): Completable


    @POST("device/android")
    @FormUrlEncoded
    fun registerDevice(@Field("userId") userId: Long?,
                       @Field("deviceId") deviceId: Long?,
                       @Field("appStore") appStore: Int,
                       @Field("sdkVersion") sdkVersion: Int,
                       @Field("appVersion") appVersion: Int,
                       @Field("layout") layout: Int,
                       @Field("token") token: String): Single<Long>

    @POST("user/find")
    @FormUrlEncoded
    fun findUsers(@Field("numbers[]") numbers: List<Long>): Single<List<Contact>>

    @POST("user/block")
    @FormUrlEncoded
    fun blockUser(@Field("userId") userId: Long): Completable

    @POST("user/unblock")
    @FormUrlEncoded
    fun unblockUser(@Field("userId") userId: Long): Completable

    /**
     * Shares GET audio with listAudio; this one filters by a text query.
     */
    @GET("audio")
    fun searchAudio(@Query("languages") languages: String,
                    @Query("familyFilter") familyFilter: Int,
                    @Query("featured") featured: Int,
                    @Query("limit") limit: Int,
                    @Query("query") query: String): Observable<List<AudioPost>>

    @GET("audio")
    fun listAudio(@Query("languages") languages: String,
                  @Query("familyFilter") familyFilter: Int,
                  @Query("featured") featured: Int,
                  @Query("group") group: Int?,
                  @Query("limit") limit: Int,
                  @Query("before") before: Long?,
                  @Query("after") after: Long?): Single<List<AudioPost>>
}
