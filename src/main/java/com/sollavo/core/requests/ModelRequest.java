/*
 * Builds a GET URL from the server setting, the endpoint and the query parameters, then sends it
 * on a shared OkHttp client. On OkHttp's thread, a 2xx answer is parsed into JSON and passed to
 * the subclass's parseModel. The model, or the failure from an unreachable server, a non-2xx
 * status or an unreadable body, is posted through mainHandler to the ResponseHandler on the main
 * thread. HttpUrl.get throws for a malformed server setting, and since getUrl runs in send before
 * the call is queued, that exception goes to send's caller.
 */
package com.sollavo.core.requests;

import android.os.Handler;
import android.os.Looper;

import com.nobexinc.v2.rc.R;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.Model;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * One GET request to the station server for one model: the server address is the
 * station_server_url setting, the endpoint and the query parameters name what is asked for
 * (e.g. posts?station=1&type=podcasts&source=x). The current station goes with every request as
 * the "station" parameter. The JSON answer is parsed by the concrete request and handed back, or
 * the failure, on the main thread.
 */
public abstract class ModelRequest {
    private static OkHttpClient client;

    private final String endpoint;
    /**
     * Insertion order is kept, so parameters appear in the order they were added; adding a name
     * again replaces its value but keeps its first position.
     */
    private final Map<String, String> params = new LinkedHashMap<>();
    /**
     * Bound explicitly to the main looper, so the handler works whatever thread creates the
     * request.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    protected ModelRequest(String endpoint) {
        this.endpoint = endpoint;
    }

    /**
     * The model of the server's JSON answer.
     */
    protected abstract Model parseModel(JSONObject json) throws JSONException;

    /**
     * Adds a query parameter; a null value is left out.
     */
    public ModelRequest addParam(String name, String value) {
        // For example, addParam("source", null) leaves the URL with no source parameter at all.
        if (value != null)
            params.put(name, value);
        return this;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public HttpUrl getUrl() {
        String serverUrl = SollavoApplication.getAppContext().getString(R.string.station_server_url);
        // addPathSegments splits the endpoint on "/", so "chart" gives <server>/chart and a
        // multi-part endpoint gives one segment for each part.
        HttpUrl.Builder builder = HttpUrl.get(serverUrl).newBuilder().addPathSegments(endpoint);
        String stationId = SollavoDataStore.getInstance().getCurrentStationId();
        // The current station goes first unless the caller set "station" itself. For example,
        // station "1" with type=podcasts gives ?station=1&type=podcasts.
        if (stationId != null && !params.containsKey("station"))
            builder.addQueryParameter("station", stationId);
        for (Map.Entry<String, String> param : params.entrySet())
            builder.addQueryParameter(param.getKey(), param.getValue());
        return builder.build();
    }

    public void send(final ResponseHandler handler) {
        final Request request = new Request.Builder().url(getUrl()).build();
        Logger.logD("ModelRequest: GET " + request.url());
        getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliverFailure(handler, e, "Cannot reach the server: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                // try-with-resources closes the body on every path, including the early return for
                // a failed status.
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful()) {
                        deliverFailure(handler, new IOException("HTTP " + response.code()),
                                "The server answered " + response.code() + " for " + request.url());
                        return;
                    }
                    // Parsing runs on OkHttp's thread, so parseModel must not touch the UI.
                    final Model model = parseModel(new JSONObject(body.string()));
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            handler.onSuccess(ModelRequest.this, model);
                        }
                    });
                } catch (IOException | JSONException | RuntimeException e) {
                    // RuntimeException is caught too, so a missing body or an exception thrown in
                    // parseModel ends as a failure for the handler instead of escaping on OkHttp's
                    // thread.
                    deliverFailure(handler, e, "Cannot read the answer for " + request.url() + ": " + e.getMessage());
                }
            }
        });
    }

    private void deliverFailure(final ResponseHandler handler, final Throwable error, final String message) {
        // The message is logged on the calling thread before the handler is called on the main
        // thread.
        Logger.logE("ModelRequest: " + message);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handler.onFailure(ModelRequest.this, error, message);
            }
        });
    }

    /**
     * Synchronized, so concurrent sends create only one client between them.
     */
    private static synchronized OkHttpClient getClient() {
        if (client == null)
            client = new OkHttpClient();
        return client;
    }

    public interface ResponseHandler {
        void onSuccess(ModelRequest request, Model model);

        void onFailure(ModelRequest request, Throwable err, String message);
    }
}
