/*
 * Shows a modal AlertDialog with the given message through a static companion call. Its single
 * positive button only cancels the dialog, and nothing is reported back to the caller.
 */
package com.renrovel.anytimetelemedicine.util

import android.content.Context

import androidx.appcompat.app.AlertDialog

/**
 * Alert helper class
 */

class AlertHelper {
    companion object {
        fun showMessageWithOkDismissButton(
            context: Context,
            message: String
        ) {
            AlertDialog.Builder(context)

                .setTitle("")
                .setMessage(message)
                .setPositiveButton("") { dialog, _ ->
                    dialog.cancel()
                }
                .create()
                .show()
        }
    }
}
