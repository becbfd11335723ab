/*
 * A Gson-annotated description of the device that is sent inside SessionRequest. It is filled with
 * the Build model, manufacturer and OS release when it is constructed, and holds Wi-Fi and
 * Bluetooth names and a network type set by callers. language and country have setters only, and
 * no @SerializedName, so their JSON names come from the field names.
 */
package com.garnovik.bean;

import android.os.Build;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class DeviceInfoBean {
    /**
     * Each field initializer runs per instance, so a new bean always starts with the current Build
     * values until a setter replaces them.
     */
    @SerializedName("player_type")
    private String playerType = "ExoPlayer";
    @SerializedName("model")
    private String model = Build.MODEL;
    @SerializedName("manufacturer")
    private String manufacturer = Build.MANUFACTURER;
    @SerializedName("version")
    private String version = Build.VERSION.RELEASE;
    @SerializedName("os")
    private String os = "Android";
    /**
     * Stays null until setWifiConnectionNames; unlike the Bluetooth list, it has no add method.
     */
    @SerializedName("wifi_connection_names")
    private List<String> wifiConnectionNames;
    @SerializedName("bluetooth_connection_names")
    private List<String> bluetoothConnectionNames;
    @SerializedName("network_type")
    private String networkType;
    /**
     * No getters read these back; they reach the output only through serialization.
     */
    private String language;
    private String country;

    public DeviceInfoBean() {
    }

    /**
     * Creates the list on first use; duplicate and null names are appended like any other value.
     */
    public void addBluetoothName(String value) {
        if (bluetoothConnectionNames == null)
            bluetoothConnectionNames = new ArrayList<>();
        bluetoothConnectionNames.add(value);
    }

    /**
     * Returns the stored list itself, not a copy, so changes by callers also change this bean.
     */
    public List<String> getBluetoothConnectionNames() {
        return bluetoothConnectionNames;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getModel() {
        return model;
    }

    public String getNetworkType() {
        return networkType;
    }

    public String getOs() {
        return os;
    }

    public String getPlayerType() {
        return playerType;
    }

    public String getVersion() {
        return version;
    }

    public List<String> getWifiConnectionNames() {
        return wifiConnectionNames;
    }

    public void setBluetoothConnectionNames(List<String> bluetoothConnectionNames) {
        this.bluetoothConnectionNames = bluetoothConnectionNames;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public void setPlayerType(String playerType) {
        this.playerType = playerType;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setWifiConnectionNames(List<String> wifiConnectionNames) {
        this.wifiConnectionNames = wifiConnectionNames;
    }
}
