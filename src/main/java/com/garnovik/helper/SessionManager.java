/*
 * Holds at most one live SessionRequest behind a synchronized singleton: sessionStart creates it,
 * logSessionEvent appends to it, and addInfo gathers key/value info that every session shares.
 * sessionClose detaches the live report, fills it from that info and the SDK's total duration,
 * then posts it with OkHttp. With no network, or when the post fails, the report goes to
 * PreferenceHelper's single no-internet slot, and a later answer for the same id clears that slot.
 * PreferenceHelper.createInstance and the GarnoVik instance must exist before a session is closed
 * or saved.
 */
package com.garnovik.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import androidx.annotation.NonNull;

import com.garnovik.GarnoVik;
import com.garnovik.bean.SessionRequest;
import com.garnovik.bean.SessionEventBean;
import com.nobexinc.v2.rc.R;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Keeps the live session report, fills it when the session closes and sends it as JSON to the
 * analytics server (its address is the analytics_server_url setting). A report that can't be sent
 * for want of a network is stored, and sent when a network is back.
 */
public class SessionManager {
    private static final String TAG = "AMonster";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static SessionManager INSTANCE;
    private final OkHttpClient client = new OkHttpClient();
    /**
     * The info map builds up across sessions and nothing here clears it; a later addInfo with the
     * same key overwrites the earlier value.
     */
    private final HashMap<String, String> info = new HashMap<>();
    private SessionRequest currentSession;

    public static synchronized SessionManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new SessionManager();
        }
        return INSTANCE;
    }

    /**
     * Replaces any live session without sending it, so close the old session first to keep it.
     */
    public synchronized void sessionStart() {
        currentSession = new SessionRequest();
        currentSession.setCreationDate(now());
    }

    public synchronized boolean isSessionLive() {
        return currentSession != null;
    }

    /**
     * Events that come while no session is live are dropped.
     */
    public synchronized void logSessionEvent(SessionEventBean bean) {
        if (currentSession != null) {
            currentSession.addEvent(bean);
        }
    }

    public synchronized void addInfo(Map<String, String> data) {
        info.putAll(data);
    }

    /**
     * Keeps the live session, filled as far as it goes, so that it is not lost when the app goes.
     */
    public synchronized void saveCurrentSession() {
        if (currentSession != null) {
            fill(currentSession);
            PreferenceHelper.getInstance().setNoInternetCurrentSession(currentSession);
        }
    }

    public synchronized void sessionClose(String reason) {
        if (currentSession == null) {
            return;
        }
        // The report is detached inside the lock, so a second close or a new sessionStart no
        // longer reaches the report being sent.
        SessionRequest request = currentSession;
        currentSession = null;
        fill(request);
        sessionClose(reason, request);
    }

    /**
     * This overload holds no lock and does not fill the report, so it can send a report that is
     * not the live one as it stands.
     */
    public void sessionClose(String reason, @NonNull final SessionRequest request) {
        Log.d(TAG, "Session " + request.getId() + " closed: " + reason);
        Context context = GarnoVik.getInstance().getContext();
        // The slot holds one report, so storing this one replaces any report stored before.
        if (!isConnected(context)) {
            PreferenceHelper.getInstance().setNoInternetCurrentSession(request);
            return;
        }
        // The transfer date is set just before each attempt; a report stored after a failed post
        // keeps this date until its next attempt sets a new one.
        request.setTransferDate(now());
        Request httpRequest = new Request.Builder()
                .url(context.getString(R.string.analytics_server_url))
                .header("X-Api-Key", String.valueOf(GarnoVik.getInstance().getApiKey()))
                .post(RequestBody.create(JSON, request.toString()))
                .build();
        // enqueue returns at once, and the callbacks run later on an OkHttp thread.
        client.newCall(httpRequest).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.e(TAG, "Session " + request.getId() + " not sent", e);
                PreferenceHelper.getInstance().setNoInternetCurrentSession(request);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                // Any answer, error statuses included, counts as delivered: the body is closed
                // unread and the stored copy is cleared.
                response.close();
                SessionRequest stored = PreferenceHelper.getInstance().getNoInternetCurrentSession();
                // The slot is cleared only while it still holds this report's id, so a different
                // report stored in the meantime is kept.
                if (stored != null && stored.getId().equals(request.getId())) {
                    PreferenceHelper.getInstance().setNoInternetCurrentSession(null);
                }
            }
        });
    }

    /**
     * Entries whose key AudioTrackField maps to UNKNOWN become LookupBeans, the whole map also
     * goes to fillParams, and the SDK's total duration is set last.
     */
    private void fill(SessionRequest request) {
        request.clear();
        for (Map.Entry<String, String> entry : info.entrySet()) {
            if (GarnoVik.AudioTrackField.fromKey(entry.getKey()) == GarnoVik.AudioTrackField.UNKNOWN) {
                request.add(new SessionRequest.LookupBean(entry.getKey(), entry.getValue()));
            }
        }
        request.fillParams(info);
        request.setTotalDuration(GarnoVik.getInstance().getTotalDuration());
    }

    private static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // No active network gives null, and a network that is present but not connected also
        // counts as offline.
        return network != null && network.isConnected();
    }

    private static String now() {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe; the Z
        // pattern writes a numeric offset such as +0200.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(new Date());
    }
}
