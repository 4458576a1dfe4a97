/*
 * Refreshes the access token when OkHttp reports an authentication challenge, then replays the
 * failed request with the new token. The refresh is a synchronous form POST of userId and
 * refreshToken to auth/token. A good reply is saved into the stored user, and ApiInterceptor's
 * cache is cleared so later requests pick it up. retryCount is shared state: this class raises it,
 * and resetRetryCount (called by ApiClient.resetClients) or a failure path sets it back to zero. A
 * successful refresh leaves the count unchanged.
 */
package com.calteria.roast.api

import android.util.Log
import com.calteria.roast.AppData
import com.calteria.roast.intro.auth.AuthEvents
import com.calteria.roast.intro.auth.AuthUser
import java.io.IOException
import okhttp3.Authenticator
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

class ApiAuthenticator(private val mSSLHelper: CertificateSslFactory,
                       private val mApiInterceptor: ApiInterceptor) : Authenticator {

    /**
     * Once this reaches 3, authenticate returns null for every challenge until something resets
     * it.
     */
    private var retryCount = 0
    /**
     * A separate client with the same SSL setup but no authenticator or interceptors, so the
     * refresh call carries no cached Authorization header and a 401 from auth/token cannot
     * re-enter authenticate.
     */
    private val mOkHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
                .sslSocketFactory(mSSLHelper.getSocketFactory(), mSSLHelper.getTrustManager())
                .build()
    }

    override fun authenticate(route: Route?, response: Response): Request? {

        // At most three token refreshes until the count is reset
        if (retryCount < 3 && AppData.isLoggedIn()) {
            retryCount += 1
            val user = AppData.getAuthUser()
            // Logged in but no stored user: the count is reset and LoginState is posted instead of
            // attempting a refresh.
            if (user == null) {
                retryCount = 0
                AppData.getEventBus().post(AuthEvents.LoginState())

            } else {

                try {
                    val request = Request.Builder()
                            .url(ApiClient.BASE_URL + "auth/token")
                            .post(buildRefreshRequestBody(user))
                            .build()

                    val tokenResponse = mOkHttpClient.newCall(request).execute()

                    when (tokenResponse.code()) {
                        200 -> {
                            val body = tokenResponse.body()
                            if (body != null) {

                                val token = body.string()
                                if (token != null) {
                                    user.token = token
                                    AppData.saveAuthUser(user)

                                    mApiInterceptor.clearToken()
                                    // The retried request passes through ApiInterceptor again,
                                    // which reloads the token from the saved user because of
                                    // clearToken above; without that the stale cached token would
                                    // overwrite this header.
                                    return response.request().newBuilder().header("Authorization", token).build()
                                }
                            }
                        }
                        // The refresh token itself was rejected, so the app is told to go back to
                        // login.
                        401 -> {
                            retryCount = 0
                            AppData.getEventBus().post(AuthEvents.LoginState())
                        }
                    }

                } catch (e: IOException) {
                    Log.d("ApiAuthenticator", e.message)
                }
            }
        }

        // Null makes OkHttp stop retrying and hand the original 401 to the caller; this also
        // covers other status codes and an empty body.
        return null
    }

    private fun buildRefreshRequestBody(user: AuthUser): FormBody {

        return FormBody.Builder()
                .add("userId", user.id.toString())
                .add("refreshToken", user.refreshToken)
                .build()
    }

    fun resetRetryCount() {
        this.retryCount = 0
    }
}
