package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.sollavo.core.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the models the station server sends: each is built from a JSON object, and parcels that
 * JSON text, so a parcelled model is parsed again on the other side. Two models of the same class
 * are equal when their identifiers are.
 */
public abstract class Model implements Parcelable {

    protected JSONObject _json;

    public Model() {
    }

    public Model(JSONObject json) throws JSONException {
        setJSONObject(json);
    }

    protected Model(Parcel in) {
        String text = in.readString();
        if (text != null) {
            try {
                setJSONObject(new JSONObject(text));
            } catch (JSONException e) {
                Logger.logE("Model: cannot parse the parcelled JSON of " + getClass().getSimpleName(), e);
            }
        }
    }

    public void setJSONObject(JSONObject json) throws JSONException {
        _json = json;
    }

    public JSONObject getJSONObject() {
        return _json;
    }

    protected abstract String generateIdentifier();

    public String getIdentifier() {
        return generateIdentifier();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        return TextUtils.equals(getIdentifier(), ((Model) obj).getIdentifier());
    }

    @Override
    public int hashCode() {
        String identifier = getIdentifier();
        return identifier != null ? identifier.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_json != null ? _json.toString() : null);
    }

    /**
     * A string value, or null when the key is missing, null or empty.
     */
    protected static String optStringOrNull(JSONObject json, String key) {
        if (json == null || json.isNull(key)) {
            return null;
        }
        String value = json.optString(key);
        return TextUtils.isEmpty(value) ? null : value;
    }
}
