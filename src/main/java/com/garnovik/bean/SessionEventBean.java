/*
 * One session event for JSON: a type string, the second at which it occurred and free-form info,
 * read back by SessionRequest.addEvent when it compares types.
 */
package com.garnovik.bean;

import com.google.gson.annotations.SerializedName;

public class SessionEventBean {
    @SerializedName("type")
    private String type;
    /**
     * The JSON key keeps the spelling "second_occured", matching the field.
     */
    @SerializedName("second_occured")
    private long secondOccured;
    @SerializedName("info")
    private String info;

    public String getInfo() {
        return info;
    }

    public long getSecondOccured() {
        return secondOccured;
    }

    public String getType() {
        return type;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public void setSecondOccured(long secondOccured) {
        this.secondOccured = secondOccured;
    }

    public void setType(String type) {
        this.type = type;
    }
}
