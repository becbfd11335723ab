package com.sollavo.v2.activities

import android.content.DialogInterface

/**
 * Click listener
 */
internal object ExpandedPlayerActivityAddReminderDialogClosure2 : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        di.dismiss()
    }
}
