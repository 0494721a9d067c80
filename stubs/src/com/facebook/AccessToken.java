package com.facebook;

/**
 * Stand-in for the Facebook SDK's access token, which can't be issued here: the token of the local
 * user that the stand-in LoginManager signs in, kept as the current token until logOut.
 */
public class AccessToken {
    private static AccessToken currentAccessToken;

    private final String userId;

    public AccessToken(String userId) {
        this.userId = userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    String getUserId() {
        return userId;
    }
}
