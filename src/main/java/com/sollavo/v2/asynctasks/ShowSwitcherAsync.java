package com.sollavo.v2.asynctasks;

/**
 * Switching the played show to another one of its list. The app uses only SwitchType so far: the
 * kind of list a played post was picked from, saved with PreferenceSettings.setSwitchType.
 */
public class ShowSwitcherAsync {

    public enum SwitchType {
        PODCASTS
    }
}
