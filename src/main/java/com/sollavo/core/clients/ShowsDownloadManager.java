/*
 * Reads ExoPlayer's download index from the database that ExoDatabaseProvider opens for the
 * application context. For each completed download it rebuilds a ShowModel from the UTF-8 JSON
 * held in the download request's data. The synchronized singleton is built once. getManaged
 * queries the index again on every call, so it includes downloads that finished after the last
 * call.
 */
package com.sollavo.core.clients;

import android.content.Context;

import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.offline.DefaultDownloadIndex;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadCursor;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The shows downloaded for offline play. Downloads are ExoPlayer downloads kept in the app's
 * download index; the data of each download request holds the JSON of its show.
 */
public class ShowsDownloadManager {
    private static final String TAG = ShowsDownloadManager.class.getSimpleName();

    private static ShowsDownloadManager instance;

    private final DefaultDownloadIndex downloadIndex;

    private ShowsDownloadManager(Context context) {
        downloadIndex = new DefaultDownloadIndex(new ExoDatabaseProvider(context));
    }

    public static synchronized ShowsDownloadManager getInstance(Context context) {
        if (instance == null) {
            instance = new ShowsDownloadManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The shows whose download has completed, in the order of the index.
     */
    public Set<ShowModel> getManaged() {
        Set<ShowModel> managed = new LinkedHashSet<>();
        // Only STATE_COMPLETED rows are listed, so queued, running and failed downloads are left
        // out; try-with-resources closes the cursor on every path.
        try (DownloadCursor cursor = downloadIndex.getDownloads(Download.STATE_COMPLETED)) {
            while (cursor.moveToNext()) {
                byte[] data = cursor.getDownload().request.data;
                // A download with empty data holds no show and is skipped without logging.
                if (data.length == 0) continue;
                try {
                    // The LinkedHashSet keeps the index order and drops shows that ShowModel's
                    // equals treats as the same.
                    managed.add(new ShowModel(new JSONObject(new String(data, StandardCharsets.UTF_8))));
                } catch (JSONException e) {
                    Logger.logE(TAG + ": download " + cursor.getDownload().request.id + " holds no show", e);
                }
            }
        } catch (IOException e) {
            // When the index cannot be read, the method returns the shows gathered so far,
            // possibly none.
            Logger.logE(TAG + ": cannot read the download index", e);
        }
        return managed;
    }
}
