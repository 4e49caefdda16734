/*
 * Static wrapper that turns path-based calls into loopj requests. It uses one default client, plus
 * a second client whose timeout each long request sets just before use. Every entry point builds
 * the URL from a base (the API server or the bank proxy) plus the path. It then chooses the
 * headers (the token from auth(), none, or the token plus extra headers) and the body form: query
 * or form params, multipart, or a UTF-8 JSON string sent as application/json. auth() reads
 * SharedData at call time, so a login or logout applies from the next request.
 */
package com.selbevia.mashinakg.network;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.util.Pair;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.selbevia.mashinakg.BuildConfig;
import com.selbevia.mashinakg.common.SharedData;

import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

/**
 * Static front of the loopj client. Paths start with "/" and go to BuildConfig.API_SERVER_URL; the
 * bank-proxy forms take paths relative to BuildConfig.MBANK_OAUTH_URL, and mbankOAuth takes
 * absolute URLs. Callbacks arrive on the Looper of the thread that built the handler.
 */
public class ApiRestClient {
    /**
     * Two minutes, in milliseconds, the unit setTimeout takes.
     */
    private static final int LONG_TIMEOUT = 120 * 1000;

    /**
     * One instance serves all regular requests, so its default timeout applies to every one of
     * them.
     */
    private static final AsyncHttpClient client = new AsyncHttpClient();
    // Long reports and plate checks; its timeout is set before each request.
    private static final AsyncHttpClient longClient = new AsyncHttpClient();

    private static String url(String path) {
        return BuildConfig.API_SERVER_URL + path;
    }

    /** "Authorization: Bearer <token>" while logged in, otherwise no header. */
    private static Header[] auth() {
        // Logged out, it returns an empty array rather than null, so getSearch and postContext can
        // copy or list it without a null check.
        if (SharedData.isLoggedIn) {
            return new Header[]{new BasicHeader("Authorization", "Bearer " + SharedData.token)};
        }
        return new Header[0];
    }

    private static StringEntity json(String body) {
        return new StringEntity(body, StandardCharsets.UTF_8);
    }

    /**
     * This changes the shared client and returns it. The value stays set until the next call here,
     * so every long request sets its own timeout first.
     */
    private static AsyncHttpClient longClient(int timeoutMs) {
        longClient.setTimeout(timeoutMs);
        return longClient;
    }

    private static HttpEntity form(RequestParams params, ResponseHandlerInterface handler) throws IOException {
        // A null params gives a null entity, so patch then sends a PATCH with no body.
        return params == null ? null : params.getEntity(handler);
    }

    public static void get(String path, RequestParams params, ResponseHandlerInterface handler) {
        // Sends the token while logged in; loopj appends the params as the query string.
        client.get(null, url(path), auth(), params, handler);
    }

    public static void get(boolean mbank, boolean auth, String path, RequestParams params, ResponseHandlerInterface handler) {
        // With auth false the headers are null, so no Authorization header is sent even while
        // logged in. For example, mbank true and "/x" request MBANK_OAUTH_URL + "/x".
        client.get(null, (mbank ? BuildConfig.MBANK_OAUTH_URL : BuildConfig.API_SERVER_URL) + path, auth ? auth() : null, params, handler);
    }

    public static void getAuth(String path, RequestParams params, ResponseHandlerInterface handler) {
        client.get(null, url(path), auth(), params, handler);
    }

    /** Public data: sent without the token. */
    public static void getRaw(String path, RequestParams params, ResponseHandlerInterface handler) {
        client.get(null, url(path), null, params, handler);
    }

    public static void getRaw(String path, RequestParams params, int timeoutMs, ResponseHandlerInterface handler) {
        longClient(timeoutMs).get(null, url(path), null, params, handler);
    }

    /** The device's ANDROID_ID goes along as "Device-Id". */
    public static void getSearch(String path, RequestParams params, ContentResolver contentResolver, ResponseHandlerInterface handler) {
        Header[] token = auth();
        // Copies the token headers into an array one slot longer and puts Device-Id in the last
        // slot. Logged out, that is one header; logged in, two.
        Header[] headers = Arrays.copyOf(token, token.length + 1);
        headers[headers.length - 1] = new BasicHeader("Device-Id", Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID));
        client.get(null, url(path), headers, params, handler);
    }

    public static void post(String path, RequestParams params, ResponseHandlerInterface handler) {
        client.post(null, url(path), auth(), params, null, handler);
    }

    public static void postEncoded(String path, RequestParams params, ResponseHandlerInterface handler) {
        // Passes no headers, so no token is sent even while logged in.
        client.post(null, url(path), null, params, null, handler);
    }

    public static void postEncodedWithToken(String path, RequestParams params, ResponseHandlerInterface handler) {
        client.post(null, url(path), auth(), params, null, handler);
    }

    public static void postJsonBody(Context context, String path, JSONObject body, ResponseHandlerInterface handler) {
        // The context is what loopj files the request under, so cancelling requests for that
        // context also covers this one.
        client.post(context, url(path), auth(), json(body.toString()), "application/json", handler);
    }

    /** A long-running request (a large report) waits up to two minutes. */
    public static void postJsonBody(Context context, String path, JSONObject body, ResponseHandlerInterface handler, boolean longRunning) {
        (longRunning ? longClient(LONG_TIMEOUT) : client).post(context, url(path), auth(), json(body.toString()), "application/json", handler);
    }

    public static void postJsonBody(String path, JSONObject body, ResponseHandlerInterface handler) {
        postJsonBody(null, path, body, handler);
    }

    public static void postJsonBodyWithTimeout(Context context, String path, JSONObject body, ResponseHandlerInterface handler, boolean largeReport, int timeoutSeconds) {
        (largeReport ? longClient(timeoutSeconds * 1000) : client).post(context, url(path), auth(), json(body.toString()), "application/json", handler);
    }

    public static void postJsonBodyAuthorized(Context context, String path, JSONObject body, ResponseHandlerInterface handler) {
        postJsonBody(context, path, body, handler);
    }

    /** Sent without the token. */
    public static void postJsonBodyRaw(Context context, String path, JSONObject body, ResponseHandlerInterface handler) {
        client.post(context, url(path), null, json(body.toString()), "application/json", handler);
    }

    public static void postJsonBodyRaw(String path, JSONObject body, ResponseHandlerInterface handler) {
        postJsonBodyRaw(null, path, body, handler);
    }

    /**
     * Posts a JSON string. mbank picks the bank-proxy base, auth adds the app's token; extra
     * headers (may be null) go along as given.
     */
    public static void postContext(boolean mbank, boolean auth, Header[] extraHeaders, Context context, String path, String jsonBody, ResponseHandlerInterface handler) {
        // With auth false the list starts empty. Extra headers follow the token, so with both
        // there are 1 + extraHeaders.length headers.
        ArrayList<Header> headers = new ArrayList<>(Arrays.asList(auth ? auth() : new Header[0]));
        if (extraHeaders != null) {
            headers.addAll(Arrays.asList(extraHeaders));
        }
        client.post(context, (mbank ? BuildConfig.MBANK_OAUTH_URL : BuildConfig.API_SERVER_URL) + path, headers.toArray(new Header[0]), json(jsonBody), "application/json", handler);
    }

    /** Multipart upload. */
    public static void postPhotos(String path, RequestParams params, ResponseHandlerInterface handler) {
        // Marks the caller's params object as multipart, so the body is multipart even when it
        // carries no file.
        params.setForceMultipartEntityContentType(true);
        client.post(null, url(path), auth(), params, null, handler);
    }

    public static void patch(String path, RequestParams params, ResponseHandlerInterface handler) {
        try {
            // The params are encoded first because this patch overload takes an entity, not
            // params.
            client.patch(null, url(path), auth(), form(params, handler), null, handler);
        } catch (IOException e) {
            // An encoding error reaches the handler as a failure with status 0 and no headers or
            // body.
            handler.sendFailureMessage(0, null, null, e);
        }
    }

    public static void patchJsonBody(Context context, String path, JSONObject body, ResponseHandlerInterface handler) {
        client.patch(context, url(path), auth(), json(body.toString()), "application/json", handler);
    }

    public static void patchJsonBody(String path, JSONObject body, ResponseHandlerInterface handler) {
        patchJsonBody(null, path, body, handler);
    }

    public static void delete(String path, RequestParams params, ResponseHandlerInterface handler) {
        client.delete(null, url(path), auth(), params, handler);
    }

    public static void deleteSSO(String path, RequestParams params, ResponseHandlerInterface handler) {
        client.delete(null, url(path), auth(), params, handler);
    }

    /** Fire and forget: PATCH path (a notification's "/notification/{id}/read"). */
    public static void doReadByOwner(String path, SharedData app) {
        // The app object serves as the Context; with no entity and no content type, the PATCH has
        // an empty body.
        client.patch(app, url(path), auth(), null, null, new LoggingResponseHandler(url(path), null));
    }

    /** Fire and forget: POST /ads/{id}/call when the seller's phone is tapped. */
    public static void logCall(int adId) {
        String url = url("/ads/" + adId + "/call");
        // The cast picks the entity overload of post, and a null entity sends an empty body.
        client.post(null, url, auth(), (HttpEntity) null, null, new LoggingResponseHandler(url, null));
    }

    /** Fire and forget: POST /{endpoint}/{id}/message when writing to the seller. */
    public static void logMessage(int adId, String endpoint) {
        String url = url("/" + endpoint + "/" + adId + "/message");
        client.post(null, url, auth(), (HttpEntity) null, null, new LoggingResponseHandler(url, null));
    }

    /** Fire and forget: POST /dealer/{id}/contact when a dealer's contact is used. */
    public static void logCompanyContact(int dealerId) {
        String url = url("/dealer/" + dealerId + "/contact");
        client.post(null, url, auth(), (HttpEntity) null, null, new LoggingResponseHandler(url, null));
    }

    /** GET of an absolute bank-proxy URL. */
    public static void mbankOAuth(String url, ResponseHandlerInterface handler) {
        // Plain GET with no headers and no base prefix, so url must be absolute.
        client.get(url, handler);
    }

    public static void mbankOAuth(String url, ResponseHandlerInterface handler, ArrayList<Pair<String, String>> headers) {
        // Each pair becomes one header in order, with first as the name and second as the value.
        // No token is added, and an empty list sends no headers.
        Header[] list = new Header[headers.size()];
        for (int i = 0; i < list.length; i++) {
            list[i] = new BasicHeader(headers.get(i).first, headers.get(i).second);
        }
        client.get(null, url, list, null, handler);
    }
}
