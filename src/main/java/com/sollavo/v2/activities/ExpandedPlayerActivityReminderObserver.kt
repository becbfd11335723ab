/*
 * Turns the view model's reminder state into the matching dialog on the UI thread: false offers to
 * add a reminder, and true offers to remove it. Each choice is reported to analytics as
 * add_reminder or remove_reminder.
 */
package com.sollavo.v2.activities

import androidx.lifecycle.Observer
import com.sollavo.core.utils.Logger
import com.sollavo.core.utils.analytics.AnalyticsHelper

/**
 * Reminders
 */
internal class ExpandedPlayerActivityReminderObserver(private val activity: ExpandedPlayerActivity) :
    Observer<Boolean> {
    override fun onChanged(value: Boolean) {
        activity.runOnUiThread {
            if (!value) {
                Logger.logD(ExpandedPlayerActivity.TAG + ": on add reminder button pressed")
                activity.addReminderDialog()

                val screenName = "add_reminder"
                AnalyticsHelper.fullPlayerActionClick(screenName)
            } else {
                Logger.logD(ExpandedPlayerActivity.TAG + ": on remove reminder button pressed")
                activity.removeReminderDialog()

                val screenName = "remove_reminder"
                AnalyticsHelper.fullPlayerActionClick(screenName)
            }
        }
    }
}
