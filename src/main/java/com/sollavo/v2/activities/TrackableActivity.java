package com.sollavo.v2.activities;

import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.ui.ads.AdsManager;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.analytics.AnalyticsHelper;
import com.sollavo.v2.adapter.BottomSheetMenuAdapter;
import com.sollavo.v2.adapter.TopSheetAdapter;
import com.nobexinc.v2.rc.R;

import java.util.ArrayList;
import java.util.Map;

/**
 * The base of the app's screens: a toolbar with the screen's title and the station chooser, the
 * options menu items that have no place on the toolbar shown as a bottom sheet, the error container
 * with its retry, and the session and floating ad of every start.
 */
public abstract class TrackableActivity extends AppCompatActivity implements
        BottomSheetMenuAdapter.BottomMenuListener,
        TopSheetAdapter.StationSelectedListener {

    private static final String TAG = TrackableActivity.class.getSimpleName();

    protected Toolbar toolbar;
    /** The station chooser on the toolbar; a click opens the list of stations under the toolbar. */
    protected ViewGroup spinnerParent;
    /** The options menu items that have no place on the toolbar, opened by the toolbar's More item. */
    protected OptionsMenuDialog dialog;
    private PopupWindow stationsSheet;

    /**
     * The list of the screen, for the floating ad; null for none.
     */
    protected RecyclerView getScrollView() {
        return null;
    }

    /**
     * Whether the page of this screen allows the floating ad.
     */
    protected boolean isFloatingPage() {
        return false;
    }

    /**
     * Asks again for the model of the screen, after its error's retry.
     */
    protected void retryMainModelRequest() {
    }

    /**
     * Whether the screen offers the station chooser.
     */
    protected boolean showStationSpinner() {
        return true;
    }

    /**
     * Called once the layout and its toolbar are set.
     */
    protected void onContentViewSet() {
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsHelper.onStartSession(this);
        AdsManager.getInstance(this).showOguryAd(isFloatingPage(), this, getScrollView());
    }

    @Override
    public void setContentView(int layoutResID) {
        ViewGroup base = (ViewGroup) getLayoutInflater().inflate(R.layout.activity_trackable, null);
        ViewGroup contentFrame = base.findViewById(R.id.trackableContent);
        View content = getLayoutInflater().inflate(layoutResID, contentFrame, false);
        // A layout with a toolbar of its own is used as it is; any other goes under the base
        // toolbar.
        if (content.findViewById(R.id.toolbar) != null) {
            super.setContentView(content);
        } else {
            contentFrame.addView(content);
            super.setContentView(base);
        }
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(!isTaskRoot());
        setupStationSpinner();
        onContentViewSet();
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    protected void setToolbarTitle(String title) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    protected void setupStationSpinner() {
        spinnerParent = (ViewGroup) getLayoutInflater().inflate(R.layout.station_spinner, toolbar, false);
        final ArrayList<Map<String, Object>> stations = AppConfigDataStore.getInstance().getStations();
        spinnerParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showStationsSheet(stations);
            }
        });
        // There is something to choose only with more than one station.
        spinnerParent.setVisibility(showStationSpinner() && stations.size() > 1 ? View.VISIBLE : View.GONE);
        toolbar.addView(spinnerParent);
    }

    private void showStationsSheet(ArrayList<Map<String, Object>> stations) {
        ListView list = (ListView) getLayoutInflater().inflate(R.layout.top_sheet_stations, null);
        TopSheetAdapter adapter = new TopSheetAdapter(this, stations, this);
        adapter.setContentView(R.layout.top_sheet_station_item);
        list.setAdapter(adapter);
        stationsSheet = new PopupWindow(list, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        stationsSheet.showAsDropDown(toolbar);
    }

    /**
     * Switches to the chosen station: the launcher loads its features and opens its main screen.
     */
    @Override
    public void onStationSelected(int stationIndex) {
        if (stationsSheet != null) {
            stationsSheet.dismiss();
        }
        Map<String, Object> station = AppConfigDataStore.getInstance().getStations().get(stationIndex);
        Logger.logD(TAG + ": Station selected: " + station.get("StationName"));
        SollavoDataStore.getInstance().setCurrentStationId((String) station.get("StationID"));
        Intent intent = new Intent(this, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        dialog = new OptionsMenuDialog(this, menu, this);
        // The items that ask for no place on the toolbar move to the bottom sheet.
        for (int i = menu.size() - 1; i >= 0; i--) {
            MenuItem item = menu.getItem(i);
            if (!(item instanceof MenuItemImpl) || !(((MenuItemImpl) item).requestsActionButton() || ((MenuItemImpl) item).requiresActionButton())) {
                dialog.addItem(item);
                menu.removeItem(item.getItemId());
            }
        }
        if (dialog.hasItems()) {
            getMenuInflater().inflate(R.menu.trackable_menu, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.options_more) {
            dialog.show();
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void BottomOptionItemSelected(MenuItem selectedItem) {
        dialog.dismiss();
        onOptionsItemSelected(selectedItem);
    }

    protected void showErrorMessage(String errorMessage) {
        View container = findViewById(R.id.errorContainer);
        // Screens without an error container show no error.
        if (container == null) {
            Logger.logE(TAG + ": " + getClass().getSimpleName() + " has no error container");
            return;
        }
        TextView message = findViewById(R.id.errorContainerMessage);
        if (message != null) {
            message.setText(LocaleUtils.getInstance().getString(errorMessage));
        }
        final View progress = findViewById(R.id.errorContainerProgress);
        if (progress != null) {
            progress.setVisibility(View.INVISIBLE);
        }
        View retryButton = findViewById(R.id.errorContainerRetryButton);
        if (retryButton != null) {
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Enabled again by the next error, so one retry runs at a time.
                    view.setEnabled(false);
                    if (progress != null) {
                        progress.setVisibility(View.VISIBLE);
                    }
                    retryMainModelRequest();
                }
            });
            retryButton.setEnabled(true);
        }
        container.setVisibility(View.VISIBLE);
    }

    /**
     * The options menu items that have no place on the toolbar, shown as a bottom sheet; its
     * getMenuItemById finds any item of the options menu.
     */
    public static class OptionsMenuDialog extends BottomSheetDialog {
        private final Menu menu;
        private final ArrayList<MenuItem> items = new ArrayList<>();
        private final BottomSheetMenuAdapter.BottomMenuListener listener;

        OptionsMenuDialog(Context context, Menu menu, BottomSheetMenuAdapter.BottomMenuListener listener) {
            super(context);
            this.menu = menu;
            this.listener = listener;
            setContentView(R.layout.bottom_sheet_menu);
        }

        /**
         * Adds the item before the ones added so far.
         */
        void addItem(MenuItem item) {
            items.add(0, item);
        }

        boolean hasItems() {
            return !items.isEmpty();
        }

        public MenuItem getMenuItemById(int id) {
            for (MenuItem item : items) {
                if (item.getItemId() == id) {
                    return item;
                }
            }
            return menu.findItem(id);
        }

        /**
         * Shows the items that are visible now.
         */
        @Override
        public void show() {
            ArrayList<MenuItem> visibleItems = new ArrayList<>();
            for (MenuItem item : items) {
                if (item.isVisible()) {
                    visibleItems.add(item);
                }
            }
            RecyclerView list = findViewById(R.id.bottomSheetMenuList);
            list.setLayoutManager(new LinearLayoutManager(getContext()));
            list.setAdapter(new BottomSheetMenuAdapter(getContext(), visibleItems, listener));
            super.show();
        }
    }
}
