/*
 * Shared dialog button listener that only dismisses its dialog, used for OK and cancel.
 */
package com.sollavo.v2.activities

import android.content.DialogInterface

/**
 * Click listener
 */
internal object ExpandedPlayerActivityDismissListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, i: Int) {
        dialog.dismiss()
    }
}
