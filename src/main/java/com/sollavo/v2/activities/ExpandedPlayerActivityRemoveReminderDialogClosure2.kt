package com.sollavo.v2.activities

import android.content.DialogInterface

internal object ExpandedPlayerActivityRemoveReminderDialogClosure2 : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        di.dismiss()
    }
}
