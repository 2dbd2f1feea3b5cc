package com.talrerel.osmose.android.api.auth;

/**
 * Represents configuration necessary for a client to request an OAuth 2.0 token from an
 * OAuth Server.
 */
public final class OAuthRequest {

    /**
     * Package-private so that TokenService can read the form fields directly; only baseUrl stays
     * private.
     */
    final String username;
    final String password;
    final String clientId;
    final String clientSecret;
    final String scope;
    final String grantType;
    private final String baseUrl;

    private OAuthRequest(Builder builder) {
        username = builder.username;
        password = builder.password;
        clientId = builder.clientId;
        clientSecret = builder.clientSecret;
        baseUrl = builder.baseUrl;
        scope = builder.scope;
        grantType = builder.grantType;
    }

    public final String tokenUrl() {
        return baseUrl + "/oauth/token";
    }

    /** Builds instances of an OAuthRequest */
    public static final class Builder {

        private final String username;
        private final String password;
        private final String clientId;
        private final String clientSecret;
        private final String baseUrl;
        /**
         * Builder never sets scope, so it stays null and TokenService leaves the scope field out
         * of the form.
         */
        private String scope;
        /**
         * Builder never sets grantType and the constructor leaves it null; a caller must assign it
         * before build(), because requestToken adds it to the form unchecked.
         */
        public String grantType;

        /**
         * @param username The username to get a token for
         * @param password The password to get a token for
         * @param clientId Identifies the client to the authorization server
         * @param clientSecret The secret of the client that a token is being requested for
         * @param baseUrl The base URL for making OAuth Requests against
         */
        public Builder(
                String username,
                String password,
                String clientId,
                String clientSecret,
                String baseUrl) {
            this.username = username;
            this.password = password;
            this.clientId = clientId;
            this.clientSecret = clientSecret;
            this.baseUrl = baseUrl;
        }

        /** @return a new {@link OAuthRequest} with the data from the {@link Builder} instance */
        public final OAuthRequest build() {
            // The builder's values are copied at this point, so later changes to grantType do not
            // reach an already built request.
            return new OAuthRequest(this);
        }
    }
}
