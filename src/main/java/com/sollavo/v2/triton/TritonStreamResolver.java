/*
 * Turns a "triton:MOUNT" stream address into playable URLs. resolve sends a GET for the mount to
 * the station server and parses the XML answer on OkHttp's thread, using parse, startTag and
 * endTag to build a TritonStreamModel. It then posts the first stream to the listener on the main
 * thread through report. The model is kept in a field, so later calls to getNextStream mark the
 * current stream failed and move the walk forward. Until a response has been parsed, getNextStream
 * returns "". Network errors, non-success answers, parse errors and model exceptions all end in
 * "".
 */
package com.sollavo.v2.triton;

import android.os.Handler;
import android.os.Looper;
import android.util.Xml;

import com.nobexinc.v2.rc.R;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.Reader;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The stream of a Triton station. Its stream URL is "triton:MOUNT"; the station's provisioning XML
 * for that mount (asked from the station server) is read into a TritonStreamModel, which hands out
 * one stream URL after the other as the player reports failures.
 */
public class TritonStreamResolver {
    private static final String SCHEME = "triton:";
    /**
     * One client shared by every resolver, created on the first resolve.
     */
    private static OkHttpClient client;

    private final String mount;
    /**
     * Bound to the main looper, so onStream runs on the UI thread whichever thread OkHttp answers
     * on.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Written from OkHttp's callback thread and read by getNextStream; it stays null until a
     * successful response is parsed.
     */
    private TritonStreamModel model;

    public interface OnStreamListener {
        /**
         * @param stream the URL to play, or "" when there is none
         */
        void onStream(String stream);
    }

    public TritonStreamResolver(String streamUrl) {
        // Keeps what follows the scheme, e.g. "triton:STATION_X" gives the mount "STATION_X".
        mount = streamUrl.substring(SCHEME.length());
    }

    public static boolean isTritonStream(String streamUrl) {
        return streamUrl != null && streamUrl.startsWith(SCHEME);
    }

    public String getMount() {
        return mount;
    }

    /**
     * Fetches the provisioning XML and reports the first stream on the main thread.
     */
    public void resolve(final OnStreamListener listener) {
        if (client == null)
            client = new OkHttpClient();
        String serverUrl = SollavoApplication.getAppContext().getString(R.string.station_server_url);
        // Appends the path segments "triton" and "livestream" to the configured base URL, then
        // adds the version and the mount as query parameters.
        HttpUrl url = HttpUrl.get(serverUrl).newBuilder().addPathSegments("triton/livestream")
                .addQueryParameter("version", "1.9")
                .addQueryParameter("mount", mount)
                .build();
        Logger.logD("TritonStreamResolver: GET " + url);
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.logE("TritonStreamResolver: cannot get the provisioning of " + mount, e);
                // The listener is told on a network failure too, with an empty stream.
                report(listener, "");
            }

            @Override
            public void onResponse(Call call, Response response) {
                String stream = "";
                try {
                    if (response.isSuccessful() && response.body() != null) {
                        // The model is replaced only on a successful answer with a body;
                        // nextStream(false) reads the first stream without marking any stream
                        // failed.
                        model = parse(response.body().charStream());
                        stream = nextStream(false);
                    } else {
                        Logger.logE("TritonStreamResolver: provisioning of " + mount + " answered " + response.code());
                    }
                } catch (Exception e) {
                    Logger.logE("TritonStreamResolver: cannot read the provisioning of " + mount, e);
                } finally {
                    // Closing in finally releases the connection whether parsing succeeded or
                    // threw.
                    response.close();
                }
                // stream is still "" after a non-success code, a null body or a parse exception.
                report(listener, stream);
            }
        });
    }

    private void report(final OnStreamListener listener, final String stream) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onStream(stream);
            }
        });
    }

    /**
     * The stream to try after the current one failed, or "" when every one was tried.
     */
    public String getNextStream() {
        return nextStream(true);
    }

    /**
     * With failed true, the current stream is marked failed before the model is asked for its
     * stream, which moves the walk on; with false, the current stream is only read.
     */
    private String nextStream(boolean failed) {
        if (model == null)
            return "";
        try {
            if (failed)
                model.setStreamFailed();
            // Runtime exceptions from the model, such as when no stream is left, are logged below
            // and turned into "".
            return model.getStream_2();
        } catch (RuntimeException e) {
            Logger.logE("TritonStreamResolver: no stream for " + mount, e);
            return "";
        }
    }

    /**
     * Reads a provisioning XML (live_stream_config) into a model whose walk starts at its first
     * mount point.
     */
    public static TritonStreamModel parse(Reader reader) throws XmlPullParserException, IOException {
        TritonStreamModel model = new TritonStreamModel();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(reader);
        // Collects TEXT events. It is cleared at every start tag and after every end tag, so an
        // end tag sees only the text since the previous tag, trimmed: "<mount> ABC </mount>" calls
        // setMount("ABC").
        StringBuilder text = new StringBuilder();
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                text.setLength(0);
                startTag(model, parser);
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.END_TAG) {
                endTag(model, parser.getName(), text.toString().trim());
                text.setLength(0);
            }
            event = parser.next();
        }
        // Success means at least one mount point was pushed.
        model.setSuccessData(!model.getMountPoints().isEmpty());
        // Clearing the current mount point, server and transport makes the walk start from the
        // first mount point; the cast picks the Transport overload of setTransport for null.
        model.setMountPoint(null);
        model.setServer(null);
        model.setTransport((TritonStreamModel.Transport) null);
        return model;
    }

    private static void startTag(TritonStreamModel model, XmlPullParser parser) {
        // A start tag opens a new element in the model; attributes are passed as read, null when
        // absent, and unknown tags are ignored.
        switch (parser.getName()) {
            case "mountpoint":
                model.createMountPoint();
                break;
            case "status":
                model.createStatus();
                break;
            case "transport":
                model.createTransportWithSuffix(parser.getAttributeValue(null, "mountSuffix"));
                break;
            case "server":
                model.createServer();
                break;
            case "port":
                model.createPortWithType(parser.getAttributeValue(null, "type"));
                break;
            case "shoutcast-v1":
            case "shoutcast-v2":
            case "sse-sideband":
                // The three metadata kinds share one call that is told the tag name; enabled is
                // true only for the exact text "true".
                model.pushMetadataWithName(parser.getName(),
                        parser.getAttributeValue(null, "mountSuffix"),
                        parser.getAttributeValue(null, "streamSuffix"),
                        parser.getAttributeValue(null, "metadataSuffix"),
                        "true".equals(parser.getAttributeValue(null, "enabled")));
                break;
            case "media-format":
                model.createMediaFormat(parser.getAttributeValue(null, "container"),
                        parser.getAttributeValue(null, "cuepoints"),
                        parser.getAttributeValue(null, "trackScheme"));
                break;
            case "audio":
                model.createAudio(parser.getAttributeValue(null, "index"),
                        parser.getAttributeValue(null, "samplerate"),
                        parser.getAttributeValue(null, "codec"),
                        parser.getAttributeValue(null, "bitrate"),
                        parser.getAttributeValue(null, "channels"));
                break;
        }
    }

    private static void endTag(TritonStreamModel model, String name, String text) {
        // An end tag sets a text field on the element being built or pushes a finished element;
        // transport and port take their own text before being pushed.
        switch (name) {
            case "mountpoint":
                model.pushMountPoint();
                break;
            case "status-code":
                model.setStatusCode(text);
                break;
            case "status-message":
                model.setStatusMessage(text);
                break;
            case "transport":
                model.setTransport(text);
                model.pushTransport();
                break;
            case "server":
                model.pushServer();
                break;
            case "ip":
                model.setServerIP(text);
                break;
            case "port":
                model.setPortData(text);
                model.pushPort();
                break;
            case "mount":
                model.setMount(text);
                break;
            case "format":
                model.setFormat(text);
                break;
            case "bitrate":
                model.setBitrate(text);
                break;
            case "authentication":
                model.setAuthentication(text);
                break;
            case "timeout":
                model.setTimeout(text);
                break;
            case "send-page-url":
                model.setSendPageUrl(text);
                break;
        }
    }
}
