/*
 * Builds multipart form bodies around one file and posts them asynchronously to the
 * station_server_url setting plus the Type's path, on a shared OkHttp client. A 2xx answer goes to
 * the listener's onSuccess; a network failure or any other status goes to onFailure. Both calls
 * run on OkHttp's callback thread, and the response is closed once onSuccess returns.
 */
package com.sollavo.core.requests;

import androidx.annotation.NonNull;

import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;
import com.nobexinc.v2.rc.R;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends files to the station server as multipart posts: a problem report with its log file, or a
 * single file (a profile image, a voice message). The listener hears the answer on OkHttp's thread.
 */
public class FilesUploader {

    private static final String TAG = "FILES_UPLOADER: ";
    private static final MediaType BINARY = MediaType.parse("application/octet-stream");
    /**
     * Shared by every uploader, created on the first post.
     */
    private static OkHttpClient client;

    private final Type type;
    private final OnResponseListener listener;

    public FilesUploader(Type type, OnResponseListener listener) {
        this.type = type;
        this.listener = listener;
    }

    private static OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }

    private MultipartBody.Builder createBody(String filePath) {
        File file = new File(filePath);
        return new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(), RequestBody.create(BINARY, file));
    }

    private void post(RequestBody body) {
        // The path is joined by plain concatenation, so the setting must end in "/" for
        // "upload/image" to become its own path segment; without one, the path is glued onto the
        // last segment.
        String url = SollavoApplication.getAppContext().getString(R.string.station_server_url) + type.getPath();
        Logger.logD(TAG + "Post " + type + " to " + url);
        Request request = new Request.Builder().url(url).post(body).build();
        getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Logger.logE(TAG + type + " upload failed", e);
                // Runs on OkHttp's thread, so a listener that touches the UI has to switch threads
                // itself.
                listener.onFailure();
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                try {
                    if (response.isSuccessful()) {
                        // The response is closed in the finally block after onSuccess returns, so
                        // the listener must read the body inside onSuccess.
                        listener.onSuccess(response);
                    } else {
                        Logger.logE(TAG + type + " upload answered " + response.code());
                        listener.onFailure();
                    }
                } finally {
                    response.close();
                }
            }
        });
    }

    /**
     * Posts the log file with the sender's e-mail and message.
     */
    public void sendReport(String filePath, String email, String message) {
        // A report adds the e-mail and message fields after the file part.
        post(createBody(filePath)
                .addFormDataPart("email", email)
                .addFormDataPart("message", message)
                .build());
    }

    /**
     * Posts one file; the server answers with the address of the stored file.
     */
    public void uploadFile(String filePath) {
        post(createBody(filePath).build());
    }

    /**
     * Each type's path is appended to the server address, so REPORT posts to "<server>report".
     */
    public enum Type {
        REPORT("report"),
        IMAGE("upload/image"),
        VOICE("upload/voice");

        private final String path;

        Type(String path) {
            this.path = path;
        }

        public String getPath() {
            return path;
        }
    }

    public interface OnResponseListener {
        void onSuccess(Response response);

        void onFailure();
    }
}
