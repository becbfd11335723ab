/*
 * Extends the interstitial contract with whitelist and blacklist setters plus page-availability
 * and shown signals for an Ogury-backed interstitial.
 */
package com.sollavo.core.ui.ads

import android.app.Activity

import androidx.fragment.app.Fragment

interface OguryAdInterface : InterstitialAdInterface {

    fun setWhiteList(values: Array<String>)

    fun setBlackListFragments(values: Array<Class<out Fragment>>)

    fun setBlackListActivities(values: Array<Class<out Activity>>)

    fun setPageAvailable(isAvailable: Boolean, activity: Activity)

    fun interstitialShown()
}
