package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A filter of a posts list (an on-demand category). Its type is the filter value the posts are
 * asked for with; the type "null" is the reset entry that goes back to the unfiltered list.
 * JSON keys: "name", "type", "description", "imageUrl".
 */
public class FilterListModel extends Model {
    private static final String NAME_KEY = "name";
    private static final String TYPE_KEY = "type";
    private static final String DESCRIPTION_KEY = "description";
    private static final String IMAGE_URL_KEY = "imageUrl";

    private String filterShowName;
    private String filterType;
    private String description;
    private String imageUrl;

    public FilterListModel(JSONObject json) throws JSONException {
        super(json);
    }

    @Override
    protected String generateIdentifier() {
        return filterType + "/" + filterShowName;
    }

    @Override
    public void setJSONObject(JSONObject json) throws JSONException {
        super.setJSONObject(json);

        filterShowName = json.optString(NAME_KEY);
        filterType = json.optString(TYPE_KEY);
        description = optStringOrNull(json, DESCRIPTION_KEY);
        imageUrl = optStringOrNull(json, IMAGE_URL_KEY);
    }

    public String getFilterShowName() {
        return filterShowName;
    }

    public String getFilterType() {
        return filterType;
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * Whether this is the entry that clears the filter.
     */
    boolean isReset() {
        return filterType == null || filterType.isEmpty() || "null".equals(filterType);
    }

    public static final Parcelable.Creator<FilterListModel> CREATOR = new Parcelable.Creator<FilterListModel>() {
        @Override
        public FilterListModel createFromParcel(Parcel in) {
            return new FilterListModel(in);
        }

        @Override
        public FilterListModel[] newArray(int size) {
            return new FilterListModel[size];
        }
    };

    private FilterListModel(Parcel in) {
        super(in);
    }
}
