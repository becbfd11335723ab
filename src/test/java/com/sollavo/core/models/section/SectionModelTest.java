/*
 * Parses SectionModel and HeroItem from JSON. It checks the parsed values, the defaults for
 * missing keys and the order that sorting gives sections.
 */
package com.sollavo.core.models.section;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sollavo.core.models.TileModel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * The home feed's sections as parsed and ordered, and a hero's defaults.
 */
@RunWith(RobolectricTestRunner.class)
public class SectionModelTest {

    @Test
    public void sectionParsesTypesAndListsAsSplit() throws Exception {
        // "types" is split on commas and each part is matched to TileModel.Type. "list" and "SHOW"
        // both match, so case is ignored, while "radio" has no match and becomes UNKNOWN.
        SectionModel section = new SectionModel(new JSONObject(
                "{\"order\": 3, \"title\": \"Mix\", \"scroll\": true, \"items_per_row\": 4, \"types\": \"list,SHOW,radio\", \"lists\": \"a, b\"}"));
        assertEquals(3, section.getOrder());
        assertEquals("Mix", section.getTitle());
        assertTrue(section.getScroll());
        // getItemsPerRaw reads the "items_per_row" key.
        assertEquals(4, section.getItemsPerRaw());
        assertEquals(Arrays.asList(TileModel.Type.LIST, TileModel.Type.SHOW, TileModel.Type.UNKNOWN), section.getSupportedTypes());
        // "lists" is split on commas without trimming, so "a, b" gives "a" and " b" with its
        // leading space.
        assertEquals(Arrays.asList("a", " b"), section.getSupportedCollections());
    }

    @Test
    public void sectionWithMissingKeysHasDefaultsAndNoTypes() throws Exception {
        SectionModel section = new SectionModel(new JSONObject("{}"));
        assertEquals(0, section.getOrder());
        assertEquals("", section.getTitle());
        assertFalse(section.getScroll());
        assertEquals(0, section.getItemsPerRaw());
        assertTrue(section.getSupportedCollections().isEmpty());
        // Without "types" the property is never assigned, so reading it throws Kotlin's
        // UninitializedPropertyAccessException rather than returning an empty list.
        try {
            section.getSupportedTypes();
            fail("types were assigned");
        } catch (kotlin.UninitializedPropertyAccessException expected) {
        }
    }

    @Test
    public void sectionsSortByOrderOnly() throws Exception {
        SectionModel second = new SectionModel(new JSONObject("{\"order\": 2, \"title\": \"B\"}"));
        SectionModel first = new SectionModel(new JSONObject("{\"order\": 1, \"title\": \"A\"}"));
        // With no "order" the section gets 0 and so sorts before orders 1 and 2.
        SectionModel none = new SectionModel(new JSONObject("{\"title\": \"C\"}"));
        ArrayList<SectionModel> sections = new ArrayList<>(Arrays.asList(second, first, none));
        Collections.sort(sections);
        assertEquals(Arrays.asList(none, first, second), sections);
        // compareTo looks at order alone, so two sections with order 1 compare equal although
        // their titles differ.
        assertEquals(0, first.compareTo(new SectionModel(new JSONObject("{\"order\": 1, \"title\": \"Z\"}"))));
    }

    @Test
    public void heroWithMissingKeysHasDefaults() throws Exception {
        HeroItem hero = new HeroItem(new JSONObject("{}"));
        assertEquals("", hero.getUrl());
        assertEquals("", hero.getOpenList());
        // A missing delay defaults to 5, and a given value such as 9 replaces it.
        assertEquals(5, hero.getDelay());
        assertEquals("", hero.getTitle());
        assertEquals("", hero.getSubtitle());
        assertEquals(9, new HeroItem(new JSONObject("{\"delay\": 9}")).getDelay());
    }
}
