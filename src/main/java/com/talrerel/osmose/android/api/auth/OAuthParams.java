package com.talrerel.osmose.android.api.auth;

/**
 * Parameters necessary for a client to request an OAuth 2.0 token.
 */
public final class OAuthParams {

    /**
     * Values are held exactly as passed; none is checked for null or blank here.
     */
    public final String clientId;
    public final String username;
    public final String password;
    public final String clientSecret;
    public final String scope;

    /**
     * @param clientId Identifies the client to the authorization server (client_id)
     * @param username The username to get a token for (username)
     * @param password The password to get a token for (password)
     * @param clientSecret The secret of the client that a token is being requested for (client_secret)
     * @param scope The scopes a token should have access to (scope)
     */
    public OAuthParams(String clientId,
                       String username,
                       String password,
                       String clientSecret,
                       String scope) {
        // All five fields are final, so an instance never changes after construction.
        this.clientId = clientId;
        this.username = username;
        this.password = password;
        this.clientSecret = clientSecret;
        this.scope = scope;
    }
}
