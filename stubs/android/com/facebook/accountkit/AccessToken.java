// Stand-in for Facebook Account Kit (phone sign-in service): the token issued for a phone number.
package com.facebook.accountkit;

public final class AccessToken {
    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
