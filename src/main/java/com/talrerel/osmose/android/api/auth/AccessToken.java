/*
 * Holds an OAuth token's strings and fixes its expiry instant once at construction, so isExpired
 * compares the current clock against that deadline.
 */
package com.talrerel.osmose.android.api.auth;

/**
 * Represents a simple representation of an access token returned by the OAuth 2.0 specification.
 */
public final class AccessToken {

    private final Long expiresIn;
    private final String tokenType;
    final String refreshToken;
    private final Long expiresAt;
    public final String accessToken;

    public AccessToken(Long expiresIn,
                       String tokenType,
                       String refreshToken,
                       String accessToken) {
        this.expiresIn = expiresIn;
        this.tokenType = tokenType;
        this.refreshToken = refreshToken;
        this.accessToken = accessToken;
        // expiresIn is in seconds: 3600 gives a deadline 3,600,000 ms after construction.
        expiresAt = System.currentTimeMillis() + (1000 * expiresIn);
    }

    public final boolean isExpired() {
        return System.currentTimeMillis() >= expiresAt;
    }
}
