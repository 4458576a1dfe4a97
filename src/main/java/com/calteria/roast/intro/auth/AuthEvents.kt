/*
 * Login event types, where LoginEvent carries an account id and an access token.
 */
package com.calteria.roast.intro.auth

class AuthEvents {
    class LoginState

    class LoginEvent(private val accountId: Long?, private val accessToken: String) {
        fun getAccountId(): Long? {
            // A zero id counts as no account, so both 0L and null come back as null.
            return if (this.accountId == null || this.accountId == 0L) null else accountId
        }

        fun getAccessToken(): String {
            return accessToken
        }
    }
}
