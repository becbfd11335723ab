/*
 * Parses the home feed JSON into tiles, sections, heroes and hero display settings. Tiles are
 * parsed before heroes, because each hero is linked to the list tile that opens the same list;
 * heroes with no match get a null tile. Each list skips non-object entries and is empty, not null,
 * when its array is missing. The identifier is the whole JSON text.
 */
package com.sollavo.core.models;

import android.text.TextUtils;

import com.sollavo.core.models.section.HeroItem;
import com.sollavo.core.models.section.SectionModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The home feed: the tiles, the sections they are shown in and the hero on top.
 * JSON keys: "tiles" (array of TileModel), "sections" (array of SectionModel), "heroes" (array of
 * HeroItem), "hero_type" ("section" for the heroes carousel, "image" for one image),
 * "hero_image" (the image of an "image" hero), "hero_ratio" (the hero's width / height).
 */
public class FeedModel extends Model {
    private static final String TILES_KEY = "tiles";
    private static final String SECTIONS_KEY = "sections";
    private static final String HEROES_KEY = "heroes";
    private static final String HERO_TYPE_KEY = "hero_type";
    private static final String HERO_IMAGE_KEY = "hero_image";
    private static final String HERO_RATIO_KEY = "hero_ratio";

    private ArrayList<TileModel> tiles;
    private ArrayList<SectionModel> sections;
    private ArrayList<HeroItem> heroesList;
    private String heroType;
    private String heroImage;
    private float heroRatio;

    public FeedModel(JSONObject json) throws JSONException {
        super(json);
    }

    @Override
    protected String generateIdentifier() {
        // Unlike the other models, this returns null rather than "" when no JSON is stored.
        return _json != null ? _json.toString() : null;
    }

    @Override
    public void setJSONObject(JSONObject json) throws JSONException {
        super.setJSONObject(json);

        // Tiles must be filled before the heroes loop, because findListTile searches this list; if
        // the order were reversed, every hero's related tile would be null.
        tiles = new ArrayList<>();
        JSONArray tilesArray = json.optJSONArray(TILES_KEY);
        if (tilesArray != null) {
            for (int i = 0; i < tilesArray.length(); i++) {
                JSONObject tileJson = tilesArray.optJSONObject(i);
                if (tileJson != null) {
                    tiles.add(new TileModel(tileJson));
                }
            }
        }

        sections = new ArrayList<>();
        JSONArray sectionsArray = json.optJSONArray(SECTIONS_KEY);
        if (sectionsArray != null) {
            for (int i = 0; i < sectionsArray.length(); i++) {
                JSONObject sectionJson = sectionsArray.optJSONObject(i);
                if (sectionJson != null) {
                    sections.add(new SectionModel(sectionJson));
                }
            }
        }

        heroesList = new ArrayList<>();
        JSONArray heroesArray = json.optJSONArray(HEROES_KEY);
        if (heroesArray != null) {
            for (int i = 0; i < heroesArray.length(); i++) {
                JSONObject heroJson = heroesArray.optJSONObject(i);
                if (heroJson != null) {
                    HeroItem hero = new HeroItem(heroJson);
                    // The related tile is null when no list tile has the hero's list as its
                    // source.
                    hero.setRelatedTile(findListTile(hero.getOpenList()));
                    heroesList.add(hero);
                }
            }
        }

        heroType = optStringOrNull(json, HERO_TYPE_KEY);
        heroImage = optStringOrNull(json, HERO_IMAGE_KEY);
        // optDouble returns 0 when "hero_ratio" is absent or not numeric, so 0 means no ratio. For
        // example, 1.78 means the hero is 1.78 times as wide as it is tall.
        heroRatio = (float) json.optDouble(HERO_RATIO_KEY, 0);
    }

    /**
     * The list tile that opens the given list, so a hero opening it shows that tile's texts.
     */
    private TileModel findListTile(String source) {
        for (TileModel tile : tiles) {
            // Only LIST tiles whose source equals the given one match, and the first in tile order
            // wins. A null or empty source never matches; for example, source "" returns null even
            // when a tile's source is "".
            if (tile.getType() == TileModel.Type.LIST && !TextUtils.isEmpty(source) && source.equals(tile.getSource())) {
                return tile;
            }
        }
        return null;
    }

    /**
     * The getters return the model's own lists, so changes made by callers change the model.
     */
    public ArrayList<TileModel> getTiles() {
        return tiles;
    }

    public ArrayList<SectionModel> getSections() {
        return sections;
    }

    public ArrayList<HeroItem> getHeroesList() {
        return heroesList;
    }

    public String getHeroType() {
        return heroType;
    }

    public String getHeroImage() {
        return heroImage;
    }

    public float getHeroRatio() {
        return heroRatio;
    }
}
