/*
 * Browse screen that adds nothing to BrowseActivity.
 */
package com.sollavo.v2.activities;

public class MyStationsBrowseActivity extends BrowseActivity {
}
