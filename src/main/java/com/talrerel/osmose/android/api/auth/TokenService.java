package com.talrerel.osmose.android.api.auth;

import android.util.Base64;

import com.google.common.base.Charsets;
import com.talrerel.osmose.android.TalrerelApplication;
import com.talrerel.osmose.core.exception.CodedException;
import com.talrerel.osmose.core.exception.UnsupportedException;

import java.io.IOException;
import java.io.StringReader;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Service-class for making network calls in order to retrieve tokens users can access resources with
 * on a given OAuth compliant server.
 */
public final class TokenService {

    /**
     * Posts an {@link OAuthRequest} to the {@link OAuthRequest#tokenUrl()} used in order to
     * authorize an access token for the given username.
     *
     * @param request A wrapper for the request details specific to OAuth 2.0
     * @return An {@link AccessToken}.
     */
    public static AccessToken requestToken(final OAuthRequest request)
        throws IOException, JSONException {
        // The request is tried up to three times with the same form: first with no Authorization
        // header, then with Basic auth from the username and password, then with Basic auth from
        // the client id and secret. Only the last response goes to checkResponse, so earlier
        // failures are never thrown.
        Response response = null;
        final String clientId = request.clientId;
        final String clientSecret = request.clientSecret;
        final String scope = request.scope;
        final FormBody.Builder params = new FormBody.Builder()
                .add("grant_type", request.grantType)
                .add("username", request.username)
                .add("password", request.password);
        // Blank client values and a blank scope are left out of the form entirely rather than sent
        // empty.
        if (isNotBlank(clientId)) params.addEncoded("client_id", clientId);
        if (isNotBlank(clientSecret)) params.addEncoded("client_secret", clientSecret);
        if (isNotBlank(scope)) params.addEncoded("scope", scope);
        response = TalrerelApplication.httpClient.newCall(
                new Request.Builder().url(request.tokenUrl()).post(params.build()).build())
                .execute();
        try {
            // A failed response has its body closed before it is replaced, and the final response
            // is closed in the finally block.
            if (isError(response)) {
                response.body().close();
                response = TalrerelApplication.httpClient.newCall(
                        new Request.Builder().url(request.tokenUrl())
                                .post(params.build())
                                .addHeader(
                                        "Authorization",
                                        basicAuthHeader(request.username, request.password))
                        .build()).execute();
                if (isError(response)) {
                    response.body().close();
                    response = TalrerelApplication.httpClient.newCall(
                            new Request.Builder().url(request.tokenUrl()).post(params.build())
                                    .addHeader("Authorization", basicAuthHeader(
                                            request.clientId, request.clientSecret))
                                    .build()).execute();
                    checkResponse(response, request.username);
                }
            }
            // tokenData is read with casts; "expires_in" is accepted as a number or as a string,
            // since the URL-encoded and XML parsers store only strings. Without it the token is
            // kept until the server refuses it.
            final Map tokenData = parseBody(response);
            return new AccessToken(expiresIn(tokenData.get("expires_in")),
                    (String) tokenData.get("token_type"), (String)tokenData.get("refresh_token"),
                    (String) tokenData.get("access_token"));
        } finally {
            response.body().close();
        }
    }

    /**
     * Posts a refresh token in order to retrieve a new {@link AccessToken} from the given
     * {@link OAuthRequest}.
     *
     * @param expiredToken The token whose refresh token is sent
     * @param request A wrapper for the request details specific to OAuth 2.0
     * @return An {@link AccessToken}.
     */
    public static AccessToken refreshToken(
            final AccessToken expiredToken, final OAuthRequest request)
            throws IOException, JSONException {
        // Refresh makes at most two attempts: first without auth, then with Basic auth from the
        // client id and secret.
        final String clientId = request.clientId;
        final String clientSecret = request.clientSecret;
        final FormBody.Builder params = new FormBody.Builder()
                .addEncoded("grant_type", "refresh_token")
                .add("refresh_token", expiredToken.refreshToken);
        if (isNotBlank(clientId)) params.addEncoded("client_id", clientId);
        if (isNotBlank(clientSecret)) params.addEncoded("client_secret", clientSecret);
        Response response =
                TalrerelApplication.httpClient.newCall(
                        new Request.Builder().url(request.tokenUrl()).post(params.build()).build())
                        .execute();
        try {
            if (isError(response)) {
                response.body().close();
                response = TalrerelApplication.httpClient.newCall(
                        new Request.Builder().url(request.tokenUrl()).post(params.build())
                                .addHeader("Authorization", basicAuthHeader(
                                        request.clientId, request.clientSecret))
                                .build()).execute();
                // The username appears only in the error message; a refresh does not send it.
                checkResponse(response, request.username);
            }
            final Map tokenData = parseBody(response);
            return new AccessToken(expiresIn(tokenData.get("expires_in")),
                    (String) tokenData.get("token_type"), (String) tokenData.get("refresh_token"),
                    (String) tokenData.get("access_token"));
        } finally {
            response.body().close();
        }
    }

    private static void checkResponse(final Response response, final String username) {
        if (isError(response)) {
            final String text = "Could not retrieve access token for user: " + username + " ("
                    + response.code() + ")";
            // A 401 maps to UnauthorizedException; every other code of 400 or above maps to
            // HttpException.
            final boolean unauthorized = response.code() == 401;
            if (unauthorized) throw new UnsupportedException(text);
            else throw new CodedException(response.code(), text);
        }
    }

    private static long expiresIn(final Object value) {
        if (value == null) return Integer.MAX_VALUE;
        if (value instanceof Number) return ((Number) value).longValue();
        return Long.parseLong(String.valueOf(value).trim());
    }

    private static boolean isError(final Response response) {
        // Only 4xx and 5xx count as errors; a 3xx response is treated as success and parsed.
        return (response.code() >= 400);
    }

    /**
     * @param response The {@link Response} whose body to parse into a {@link Map}
     * @return a {@link Map} version of the {@link Response} body with associations only if it is
     * possible to parse it correctly. Supported types are; json, xml, and url encoded
     *
     * @throws RuntimeException if it could not parse the Response body in any of the supported types
     */
    private static Map parseBody(final Response response) throws JSONException, IOException {
        // A body without a Content-Type is parsed as JSON.
        String mediaType = "application/json";
        if (null != response.body().contentType()) {
            mediaType = response.body().contentType().toString();
        }

        // Matching uses contains, so "application/json; charset=utf-8" also matches.
        if (mediaType.contains("application/json")) {
            final JSONObject jsonObject = new JSONObject(response.body().string());
            final Map<String, Object> jsonMap = new HashMap<>();
            final Iterator<String> iterator = jsonObject.keys();
            String key = null;
            while (iterator.hasNext()) {
                key = iterator.next();
                jsonMap.put(key, jsonObject.get(key));
            }
            return jsonMap;
        } else if (mediaType.contains("application/x-www-form-urlencoded")) {
            return parseUrlEncoded(response);
        } else if (mediaType.contains("application/xml")) {
            return parseXml(response);
        } else {
            throw new RuntimeException("Cannot handle " + mediaType + " content type. Supported me types include JSON, XML and URLEncoded");
        }
    }

    /**
     * Helper function to convert a URLEncoded {@link Response} body into a {@link Map} format
     *
     * @param response The {@link Response} to parse
     * @return A {@link Map} version of the {@link Response} body
     */
    private static Map parseUrlEncoded(final Response response) {
        // The loop searches the available charsets for UTF-8; if none equals it, utf8 stays null
        // and decoding throws NullPointerException.
        final Map charset = Charset.availableCharsets();
        Charset utf8 = null;
        final Map<String, String> params = new HashMap();
        for (final Map.Entry entry : (Set<Map.Entry>) charset.entrySet()) {
            if (((Charset) entry.getValue()).equals(Charsets.UTF_8)) {
                utf8 = (Charset) entry.getValue();
            }
        }

        try {
            final Scanner scanner = new Scanner(response.body().string());
            scanner.useDelimiter("&");
            while (scanner.hasNext()) {
                // Splitting on "=" turns "a=b=c" into three parts, which is rejected as a bad
                // parameter. "a=" and "a" both give one part and map to a null value.
                final String[] nameValue = scanner.next().split("=");
                if (nameValue.length == 0 || nameValue.length > 2) {
                    throw new IllegalArgumentException("bad parameter");
                }

                final String key = URLDecoder.decode(nameValue[0], utf8.name());
                String value = null;
                if (nameValue.length == 2) {
                    value = URLDecoder.decode(nameValue[1], utf8.name());
                }
                // A repeated key keeps its last value.
                params.put(key, value);
            }
        } catch (final IOException e) {
            throw new RuntimeException("Could not parse URLEncoded Response");
        }
        return params;
    }

    /**
     * Helper function to convert an XML formatted {@link Response} body into a {@link Map}.
     *
     * @param response The {@link Response} object to parse
     * @return A {@link Map} version of the {@link Response} body
     */
    private static Map parseXml(final Response response) {
        final Map<String, String> xmlMap = new HashMap<>();
        try {
            final String xml = response.body().string();
            final DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            // Reject DOCTYPE declarations so that external entities are never resolved
            try {
                documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (final ParserConfigurationException unsupported) {
                documentBuilderFactory.setExpandEntityReferences(false);
            }
            final DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            final InputSource inputSource = new InputSource();
            inputSource.setCharacterStream(new StringReader(xml));
            parseNodes(null, documentBuilder.parse(inputSource), xmlMap);
        } catch (final Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Exception occurred while parsing XML response");
        }
        return xmlMap;
    }

    /**
     * Recursive helper function for {@link #parseXml(Response)}. One of child or parent
     * will be null. On the first run child is null. It will continue to recurse as long as
     * xml elements have children attached.
     *
     * @param child XML Child node to recursively parse for KeyValue assoc to map.
     * @param parent XML Parent node to recursively parse for KeyValue assoc to map.
     * @param kvMap The current state of KeyValue assoc that will be merged with descendants.
     */
    private static void parseNodes(
            final Element child,
            final Document parent,
            final Map<String, String> kvMap) {

        final NodeList nodeList;
        // Exactly one of child or parent is expected to be non-null; if both are null the call
        // throws NullPointerException.
        if (null == child) {
            nodeList = parent.getChildNodes();
        } else {
            nodeList = child.getChildNodes();
        }

        for (int i = 0; i < nodeList.getLength(); i++) {
            // Node type 1 is Node.ELEMENT_NODE; text and other nodes are skipped.
            if (nodeList.item(i).getNodeType() == 1) {
                final Element element = (Element) nodeList.item(i);
                if (element.hasChildNodes()) {
                    // Each element stores its full descendant text under its tag name, so a parent
                    // holds concatenated text. Children are visited later and overwrite any
                    // same-named tag, and empty elements are never stored.
                    kvMap.put(element.getTagName(), element.getTextContent());
                    parseNodes(element, null, kvMap);
                }
            }
        }
    }

    /**
     * Helper function to create a basic auth header value
     * @param username The username of the client
     * @param secret The secret of the client
     * @return The value used for the header
     */
    private static String basicAuthHeader(String username,
                                          String secret) {
        final String clientCredentials = username + ":" + secret;
        // getBytes() uses the platform default charset. NO_WRAP keeps the header on a single line.
        final byte[] credentialsBytes = Base64.encode(clientCredentials.getBytes(), Base64.NO_WRAP);
        return "Basic " + new String(credentialsBytes);
    }

    /**
     * Checks whether a {@link String} is not blank.
     *
     * @param value The string to check
     * @return true if the string is neither null nor whitespace alone
     */
    private static boolean isNotBlank(final String value) {
        // Whitespace-only values such as "  " count as blank.
        return value != null && !value.trim().isEmpty();
    }
}
