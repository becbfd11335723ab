/*
 * Shows every station from the app configuration in a list, with each row built by TopSheetAdapter
 * from the station item layout. The toolbar takes the localized browse title.
 */
package com.sollavo.v2.activities;

import android.os.Bundle;
import android.widget.ListView;

import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.adapter.TopSheetAdapter;
import com.nobexinc.v2.rc.R;

/**
 * Lists the stations with their names and logos; the chosen one opens through the launcher.
 */
public class BrowseActivity extends TrackableActivity {

    /**
     * Returning false keeps the base activity's station spinner off this screen.
     */
    @Override
    protected boolean showStationSpinner() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browse);

        // Stations are read from the AppConfigDataStore singleton once, at creation, so later
        // configuration changes don't reach this list.
        TopSheetAdapter adapter = new TopSheetAdapter(this, AppConfigDataStore.getInstance().getStations(), this);
        adapter.setContentView(R.layout.top_sheet_station_item);
        ((ListView) findViewById(R.id.stationsList)).setAdapter(adapter);
    }

    @Override
    protected void onContentViewSet() {
        super.onContentViewSet();
        setToolbarTitle(LocaleUtils.getInstance().getString(R.string.browse_stations_title));
    }
}
