package com.sollavo.core.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.activities.ChatActivity;
import com.sollavo.v2.activities.GetInTouchActivity;
import com.sollavo.v2.activities.SubscriptionActivity;
import com.sollavo.v2.fragments.EmptyFragment;
import com.sollavo.v2.fragments.FavoritesFragment;
import com.sollavo.v2.fragments.HomeFragment;
import com.sollavo.v2.fragments.NewsFeedFragment;
import com.sollavo.v2.fragments.PlaylistFragment;
import com.sollavo.v2.fragments.PodcastsFragment;
import com.sollavo.v2.fragments.PodcastsPremiumFragment;
import com.sollavo.v2.fragments.RecentShowsFragment;
import com.sollavo.v2.fragments.RemindersFragment;
import com.sollavo.v2.fragments.ScheduleFragment;
import com.sollavo.v2.fragments.VideosFragment;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One page of the station's client features: a tab, or a side page shown as an activity.
 * JSON keys: "type" (a Type key), "source", "titles" (language code -> title), "icon",
 * "floatingAd", "sidePage", "skuSource", "getInTouch" (a contact page's GetInTouchModel object).
 */
public class PageModel extends Model {
    private static final String TYPE_KEY = "type";
    private static final String SOURCE_KEY = "source";
    private static final String TITLES_KEY = "titles";
    private static final String ICON_KEY = "icon";
    private static final String FLOATING_AD_KEY = "floatingAd";
    private static final String SIDE_PAGE_KEY = "sidePage";
    private static final String SKU_SOURCE_KEY = "skuSource";
    private static final String GET_IN_TOUCH_KEY = "getInTouch";

    private Type type;
    private String source;
    private JSONObject titles;
    private String icon;
    private boolean floatingAd;
    private boolean sidePage;
    private String skuSource;
    private GetInTouchModel getInTouch;

    public PageModel(Type type) {
        super();
        this.type = type;
    }

    public PageModel(JSONObject json) throws JSONException {
        super(json);
    }

    @Override
    protected String generateIdentifier() {
        return type + "/" + source;
    }

    @Override
    public void setJSONObject(JSONObject json) throws JSONException {
        super.setJSONObject(json);

        type = Type.typeForKey(json.optString(TYPE_KEY));
        source = optStringOrNull(json, SOURCE_KEY);
        titles = json.optJSONObject(TITLES_KEY);
        icon = optStringOrNull(json, ICON_KEY);
        floatingAd = json.optBoolean(FLOATING_AD_KEY);
        sidePage = json.optBoolean(SIDE_PAGE_KEY);
        skuSource = optStringOrNull(json, SKU_SOURCE_KEY);
        JSONObject getInTouchJson = json.optJSONObject(GET_IN_TOUCH_KEY);
        getInTouch = getInTouchJson != null ? new GetInTouchModel(getInTouchJson) : null;
    }

    public Type getType() {
        return type;
    }

    public String getSource() {
        return source;
    }

    public String getIcon() {
        return icon;
    }

    public boolean isFloatingAd() {
        return floatingAd;
    }

    public boolean isItSidePage() {
        return sidePage;
    }

    public String getSkuSource() {
        return skuSource;
    }

    public GetInTouchModel getGetInTouch() {
        return getInTouch;
    }

    /**
     * The title in the language of the context's locale, else the English one, else the first
     * one given; null when the page has no titles.
     */
    public String getTitle(Context context) {
        if (titles == null || titles.length() == 0) {
            return null;
        }
        String language = context.getResources().getConfiguration().locale.getLanguage();
        // Android reports Hebrew under its old code.
        if ("iw".equals(language)) {
            language = "he";
        }
        String title = optStringOrNull(titles, language);
        if (title == null) {
            title = optStringOrNull(titles, "en");
        }
        if (title == null) {
            Iterator<String> keys = titles.keys();
            title = optStringOrNull(titles, keys.next());
        }
        return title;
    }

    /**
     * The tab caption: the page's title, else the localized name of its type.
     */
    public String getCaption(Context context) {
        String title = getTitle(context);
        if (!TextUtils.isEmpty(title)) {
            return title;
        }
        return LocaleUtils.getInstance().getString(type.getKey());
    }

    public static final Parcelable.Creator<PageModel> CREATOR = new Parcelable.Creator<PageModel>() {
        @Override
        public PageModel createFromParcel(Parcel in) {
            return new PageModel(in);
        }

        @Override
        public PageModel[] newArray(int size) {
            return new PageModel[size];
        }
    };

    private PageModel(Parcel in) {
        super(in);
    }

    /**
     * Page types, with the key the station server names them by and the class that shows them:
     * a fragment for tabs, an activity for side pages.
     */
    public enum Type {
        HOME("home", HomeFragment.class),
        PLAYLIST("playlist", PlaylistFragment.class),
        ACTIVITY("activity", NewsFeedFragment.class),
        PODCAST("podcast", PodcastsFragment.class),
        PODCAST_PREMIUM("podcastPremium", PodcastsPremiumFragment.class),
        VIDEOS("videos", VideosFragment.class),
        SCHEDULE("schedule", ScheduleFragment.class),
        REMINDERS("reminders", RemindersFragment.class),
        FAVORITES("favorites", FavoritesFragment.class),
        RECENTSHOWS("recentShows", RecentShowsFragment.class),
        SETTINGS("settings", EmptyFragment.class),
        CONTACT("contact", GetInTouchActivity.class),
        CHAT("chat", ChatActivity.class),
        SUBSCRIPTION("subscription", SubscriptionActivity.class),
        TEST("test", EmptyFragment.class);

        private final String key;
        public final Class<?> activityClass;

        Type(String key, Class<?> activityClass) {
            this.key = key;
            this.activityClass = activityClass;
        }

        public String getKey() {
            return key;
        }

        /**
         * The type of a key, case-insensitive; an unknown key gives TEST, which has no tab of its
         * own.
         */
        public static Type typeForKey(String key) {
            for (Type type : values()) {
                if (type.key.equalsIgnoreCase(key)) {
                    return type;
                }
            }
            return TEST;
        }
    }
}
