package com.sollavo.core.models;

import android.os.Parcel;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The page part of the station's client features: the pages and the on-demand page flags.
 * JSON keys: "pages" (array of PageModel), "onDemandCategories", "personalizedMode".
 */
public abstract class PageFeatureModel extends Model {
    private static final String PAGES_KEY = "pages";
    private static final String ON_DEMAND_CATEGORIES_KEY = "onDemandCategories";
    private static final String PERSONALIZED_MODE_KEY = "personalizedMode";

    private ArrayList<PageModel> pages;
    private boolean onDemandCategories;
    private boolean personalizedMode;

    public PageFeatureModel(JSONObject json) throws JSONException {
        super(json);
    }

    protected PageFeatureModel(Parcel in) {
        super(in);
    }

    @Override
    public void setJSONObject(JSONObject json) throws JSONException {
        super.setJSONObject(json);

        pages = new ArrayList<>();
        JSONArray pagesArray = json.optJSONArray(PAGES_KEY);
        if (pagesArray != null) {
            for (int i = 0; i < pagesArray.length(); i++) {
                JSONObject pageJson = pagesArray.optJSONObject(i);
                if (pageJson != null) {
                    pages.add(new PageModel(pageJson));
                }
            }
        }
        onDemandCategories = json.optBoolean(ON_DEMAND_CATEGORIES_KEY);
        personalizedMode = json.optBoolean(PERSONALIZED_MODE_KEY);
    }

    public ArrayList<PageModel> getPages() {
        return pages;
    }

    /**
     * The first page of the type, or null.
     */
    public PageModel getPageModel(PageModel.Type type) {
        for (PageModel page : pages) {
            if (page.getType() == type) {
                return page;
            }
        }
        return null;
    }

    /**
     * The page of the type whose source is the given one (a page without source matches "null"),
     * else the first page of the type, or null.
     */
    public PageModel getPageModel(PageModel.Type type, String source) {
        for (PageModel page : pages) {
            if (page.getType() == type) {
                String pageSource = page.getSource() != null ? page.getSource() : "null";
                String wanted = TextUtils.isEmpty(source) ? "null" : source;
                if (pageSource.equals(wanted)) {
                    return page;
                }
            }
        }
        return getPageModel(type);
    }

    public boolean isOnDemandCategories() {
        return onDemandCategories;
    }

    public boolean isPersonalizedMode() {
        return personalizedMode;
    }
}
