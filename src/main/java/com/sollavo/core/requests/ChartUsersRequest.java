package com.sollavo.core.requests;

import com.sollavo.core.models.Model;
import com.sollavo.core.models.TopChartUserModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The current station's top chart: its listeners by listening time, with the user's own level and
 * times.
 */
public class ChartUsersRequest extends ModelRequest {

    public ChartUsersRequest() {
        super("chart");
    }

    @Override
    protected Model parseModel(JSONObject json) throws JSONException {
        return new TopChartUserModel(json);
    }
}
