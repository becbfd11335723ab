/*
 * Holds the install's client id from the server JSON. That id is also the model's identifier.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This app install as the station server knows it.
 * JSON keys: "clientId".
 */
public class ClientModel extends Model {
    private static final String CLIENT_ID_KEY = "clientId";

    private String clientId;

    public ClientModel(JSONObject json) throws JSONException {
        super(json);
    }

    @Override
    protected String generateIdentifier() {
        // The identifier is the client id itself, so it is null when "clientId" is missing or
        // empty.
        return clientId;
    }

    @Override
    public void setJSONObject(JSONObject json) throws JSONException {
        super.setJSONObject(json);

        // optStringOrNull leaves clientId null rather than "" when the key is absent.
        clientId = optStringOrNull(json, CLIENT_ID_KEY);
    }

    public String getClientId() {
        return clientId;
    }

    public static final Parcelable.Creator<ClientModel> CREATOR = new Parcelable.Creator<ClientModel>() {
        @Override
        public ClientModel createFromParcel(Parcel in) {
            return new ClientModel(in);
        }

        @Override
        public ClientModel[] newArray(int size) {
            return new ClientModel[size];
        }
    };

    private ClientModel(Parcel in) {
        super(in);
    }
}
