package com.sollavo.core.clients;

import com.sollavo.core.models.AppConfigModel;
import com.sollavo.core.models.StationModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's config as the station server's config answer gives it (fetched by SollavoDataStore):
 * the applet, whether the app is the full multi-station radio app, the stations and the current
 * station's logo.
 */
public class AppConfigDataStore {
    private static AppConfigDataStore instance;

    private AppConfigDataStore() {
    }

    public static AppConfigDataStore getInstance() {
        if (instance == null)
            instance = new AppConfigDataStore();
        return instance;
    }

    private AppConfigModel getConfig() {
        return SollavoDataStore.getInstance().getConfig(false);
    }

    /**
     * The applet's id; empty before the config is in.
     */
    public String getAppletID() {
        AppConfigModel config = getConfig();
        return config != null && config.getAppletId() != null ? config.getAppletId() : "";
    }

    public boolean isFullSollavoRadioApp() {
        AppConfigModel config = getConfig();
        return config != null && config.isFullSollavoRadioApp();
    }

    public String getStationLogoUrl() {
        StationModel station = SollavoDataStore.getInstance().getStationModel();
        return station != null ? station.getLogo() : null;
    }

    /**
     * The stations for the station chooser: one map a station with its "StationID",
     * "StationName" and "StationLogo".
     */
    public ArrayList<Map<String, Object>> getStations() {
        ArrayList<Map<String, Object>> stations = new ArrayList<>();
        AppConfigModel config = getConfig();
        if (config == null || config.getStations() == null)
            return stations;
        for (StationModel station : config.getStations()) {
            Map<String, Object> item = new HashMap<>();
            item.put("StationID", station.getId());
            item.put("StationName", station.getName());
            item.put("StationLogo", station.getLogo());
            stations.add(item);
        }
        return stations;
    }
}
