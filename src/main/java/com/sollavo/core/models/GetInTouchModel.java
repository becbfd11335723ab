/*
 * Holds four optional contact values read from JSON through optStringOrNull. The combined values
 * form the identifier.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ways to contact a show or the station. A missing or empty value is null, so its contact
 * option is left out.
 * JSON keys: "sms", "phone", "twitter", "email".
 */
public class GetInTouchModel extends Model {
    private static final String SMS_KEY = "sms";
    private static final String PHONE_KEY = "phone";
    private static final String TWITTER_KEY = "twitter";
    private static final String EMAIL_KEY = "email";

    private String sms;
    private String phone;
    private String twitter;
    private String email;

    public GetInTouchModel(JSONObject json) throws JSONException {
        super(json);
    }

    @Override
    protected String generateIdentifier() {
        // A null value shows up as the text "null"; for example, only phone "123" gives
        // "null/123/null/null". Two models with the same four values share one identifier.
        return sms + "/" + phone + "/" + twitter + "/" + email;
    }

    @Override
    public void setJSONObject(JSONObject json) throws JSONException {
        super.setJSONObject(json);

        // Each of the four values is read the same way, so any of them can be null and each
        // contact option is independent of the others.
        sms = optStringOrNull(json, SMS_KEY);
        phone = optStringOrNull(json, PHONE_KEY);
        twitter = optStringOrNull(json, TWITTER_KEY);
        email = optStringOrNull(json, EMAIL_KEY);
    }

    /**
     * This is null when there is no SMS contact; code that reads it must check for null before
     * using it.
     */
    public String getSMS() {
        return sms;
    }

    public String getPhone() {
        return phone;
    }

    public String getTwitter() {
        return twitter;
    }

    public String getEmail() {
        return email;
    }

    public static final Parcelable.Creator<GetInTouchModel> CREATOR = new Parcelable.Creator<GetInTouchModel>() {
        @Override
        public GetInTouchModel createFromParcel(Parcel in) {
            return new GetInTouchModel(in);
        }

        @Override
        public GetInTouchModel[] newArray(int size) {
            return new GetInTouchModel[size];
        }
    };

    private GetInTouchModel(Parcel in) {
        super(in);
    }
}
