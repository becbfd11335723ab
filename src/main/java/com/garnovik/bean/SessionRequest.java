/*
 * The JSON payload for one playback session. The constructor gives it a fresh random UUID, the
 * stored device id and a new DeviceInfoBean, so PreferenceHelper must be ready before any request
 * is built. fillParams copies track metadata from a map keyed by GarnoVik.AudioTrackField keys.
 * addEvent and add build the event and key/value lists, and toString serializes the whole object
 * through GSONUtils.
 */
package com.garnovik.bean;

import androidx.annotation.NonNull;

import com.garnovik.GarnoVik;
import com.garnovik.EventType;
import com.garnovik.helper.PreferenceHelper;
import com.garnovik.utils.GSONUtils;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class SessionRequest {
    @SerializedName("id")
    private String id;
    @SerializedName("device_id")
    private String deviceId;
    @SerializedName("device_info")
    private DeviceInfoBean deviceinfo;
    @SerializedName("commute_events")
    private List<String> commuteevents;
    @SerializedName("extra_values")
    private List<LookupBean> extra_values;
    @SerializedName("session_events")
    private List<SessionEventBean> sessionEvents;
    /**
     * Keeps this default string until fillParams runs; fillParams then overwrites it with the
     * map's value, which is null when the key is absent.
     */
    @SerializedName("file_parent_id")
    private String fileParentId = "Temporary empty";
    @SerializedName("release_version")
    private String releaseVersion;
    @SerializedName("creation_date")
    private String creationDate;
    @SerializedName("file_title")
    private String fileTitle;
    @SerializedName("file_url")
    private String fileUrl;
    @SerializedName("file_artwork")
    private String fileArtwork;
    @SerializedName("file_description")
    private String fileDescription;
    /**
     * Held in seconds, because setTotalDuration divides its argument by 1000.
     */
    @SerializedName("total_duration")
    private long totalDuration;
    @SerializedName("transfer_date")
    private String transferDate;
    /**
     * A fixed default that is sent with every request unless setSdk_version replaces it.
     */
    @SerializedName("sdk_version")
    private String sdk_version = "DR_1.2";

    /**
     * Each instance gets a new random id, so two requests built from the same data still have
     * different ids.
     */
    public SessionRequest() {
        deviceinfo = new DeviceInfoBean();
        deviceId = PreferenceHelper.getInstance().getDeviceId();
        id = UUID.randomUUID().toString();
    }

    /**
     * Creates the list on first use and keeps duplicate keys as separate entries.
     */
    public void add(LookupBean bean) {
        if (extra_values == null) extra_values = new ArrayList<>();
        extra_values.add(bean);
    }

    /**
     * Every event is appended except device_wifi_on when the last stored event already has that
     * type. For example, [wifi_on] plus wifi_on stays [wifi_on], but [wifi_on, other] plus wifi_on
     * gains a third entry. The first event is always added.
     */
    public void addEvent(SessionEventBean bean) {
        if (sessionEvents == null) {
            sessionEvents = new ArrayList<>();
        }
        if (!sessionEvents.isEmpty()) {
            if (EventType.device_wifi_on.toString().equals(bean.getType())) {
                if (!sessionEvents.get(sessionEvents.size() - 1).getType().equals(bean.getType())) {
                    sessionEvents.add(bean);
                }
            } else {
                sessionEvents.add(bean);
            }
        } else {
            sessionEvents.add(bean);
        }
    }

    /**
     * Empties only the extra values, keeping the list object; session events and file metadata are
     * left as they are.
     */
    public void clear() {
        if (extra_values != null) extra_values.clear();
    }

    /**
     * Every listed field is assigned, so a key missing from the map sets that field to null and
     * overwrites both earlier values and the fileParentId default.
     */
    public void fillParams(HashMap<String, String> param) {
        setFileDescription(param.get(GarnoVik.AudioTrackField.DESCRIPTION.key));
        setFileTitle(param.get(GarnoVik.AudioTrackField.NAME.key));
        setFileUrl(param.get(GarnoVik.AudioTrackField.URL.key));
        setFileArtwork(param.get(GarnoVik.AudioTrackField.ARTWORK.key));
        this.releaseVersion = param.get(GarnoVik.AudioTrackField.APP_VERSION.key);
        fileParentId = param.get(GarnoVik.AudioTrackField.PARENT_ID.key);
    }

    public List<String> getCommuteevents() {
        return commuteevents;
    }

    public String getCreationDate() {
        return creationDate;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public DeviceInfoBean getDeviceinfo() {
        return deviceinfo;
    }

    /**
     * These list getters return the stored lists themselves, so a caller's changes show up in the
     * serialized request.
     */
    public List<LookupBean> getExtra_values() {
        return extra_values;
    }

    public String getFileArtwork() {
        return fileArtwork;
    }

    public String getFileDescription() {
        return fileDescription;
    }

    public String getFileTitle() {
        return fileTitle;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public String getId() {
        return id;
    }

    public String getSdk_version() {
        return sdk_version;
    }

    public List<SessionEventBean> getSessionEvents() {
        return sessionEvents;
    }

    public long getTotalDuration() {
        return totalDuration;
    }

    public String getTransferDate() {
        return transferDate;
    }

    public void setCommuteevents(List<String> commuteevents) {
        this.commuteevents = commuteevents;
    }

    public void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceinfo(DeviceInfoBean deviceinfo) {
        this.deviceinfo = deviceinfo;
    }

    public void setExtra_values(List<LookupBean> extra_values) {
        this.extra_values = extra_values;
    }

    public void setFileArtwork(String fileArtwork) {
        this.fileArtwork = fileArtwork;
    }

    public void setFileDescription(String fileDescription) {
        this.fileDescription = fileDescription;
    }

    public void setFileTitle(String fileTitle) {
        this.fileTitle = fileTitle;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setSdk_version(String sdk_version) {
        this.sdk_version = sdk_version;
    }

    public void setSessionEvents(List<SessionEventBean> sessionEvents) {
        this.sessionEvents = sessionEvents;
    }

    /**
     * Divides by 1000 and truncates, so 125999 becomes 125. Passing getTotalDuration's result back
     * in would divide it a second time.
     */
    public void setTotalDuration(long value) {
        totalDuration = value / 1000;
    }

    public void setTransferDate(String transferDate) {
        this.transferDate = transferDate;
    }

    @NonNull
    @Override
    public String toString() {
        // The JSON follows the @SerializedName keys above, so changing a key changes the payload
        // that is produced.
        return GSONUtils.toString(this);
    }

    public static class LookupBean {
        private String key;
        private String value;

        public LookupBean(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}
