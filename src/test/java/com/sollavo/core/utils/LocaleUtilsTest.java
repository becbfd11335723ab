/*
 * Checks LocaleUtils.getString. A key naming a string resource returns that resource's text, and
 * any other input comes back unchanged, including text with a percent sign.
 */
package com.sollavo.core.utils;

import static org.junit.Assert.assertEquals;

import com.nobexinc.v2.rc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric supplies the app resources that the lookup reads.
 */
@RunWith(RobolectricTestRunner.class)
public class LocaleUtilsTest {

    @Test
    public void aKeyGivesTheStringResourceOfThatNameElseTheKeyItself() {
        LocaleUtils locale = LocaleUtils.getInstance();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.generic_content_error_message),
                locale.getString("generic_content_error_message"));
        assertEquals("no_string_of_this_name", locale.getString("no_string_of_this_name"));
        assertEquals("Not a name: 100%", locale.getString("Not a name: 100%"));
    }
}
