// Stand-in for Facebook Account Kit (phone sign-in service): keeps the signed-in token in memory.
package com.facebook.accountkit;

public final class AccountKit {
    private static AccessToken currentAccessToken;

    private AccountKit() {
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    public static void logOut() {
        currentAccessToken = null;
    }
}
