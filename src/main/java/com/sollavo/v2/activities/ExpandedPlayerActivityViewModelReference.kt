/*
 * A Kotlin property reference bound to one activity. Its get and set read and write that
 * activity's expandedViewModel directly, and onNewIntent uses get to reach the current view model.
 */
package com.sollavo.v2.activities

import com.sollavo.v2.models.ExpandedPlayerViewModel
import kotlin.jvm.internal.MutablePropertyReference0Impl

/**
 * Bound mutable reference to the activity's expandedViewModel property.
 */
internal class ExpandedPlayerActivityViewModelReference(activity: ExpandedPlayerActivity) :
    MutablePropertyReference0Impl(
        activity,
        ExpandedPlayerActivity::class.java,
        "expandedViewModel",
        "getExpandedViewModel()Lcom/sollavo/v2/models/ExpandedPlayerViewModel;",
        0
    ) {
    override fun get(): Any? = (receiver as ExpandedPlayerActivity).expandedViewModel

    override fun set(value: Any?) {
        (receiver as ExpandedPlayerActivity).expandedViewModel = value as ExpandedPlayerViewModel
    }
}
