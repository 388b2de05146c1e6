/*
 * Shows the complaint screen and replaces the default back action with a confirmation dialog. The
 * dialog's title, message and button labels are looked up in App.hashMap by resource string.
 * Choosing yes finishes the activity, and choosing no only closes the dialog.
 */
package com.renrovel.anytimetelemedicine.view.patient.visit

import android.app.AlertDialog
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.renrovel.anytimetelemedicine.App
import com.renrovel.anytimetelemedicine.R

class ComplaintActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_complaint)
    }

    /**
     * super.onBackPressed is never called, so back alone never leaves the screen. The title and
     * button labels use !! and throw if their key is missing, while a missing message is passed as
     * null.
     */
    override fun onBackPressed() {
        AlertDialog.Builder(this)
            .setTitle(App.hashMap[resources.getString(R.string.info)]!!)
            .setMessage(App.hashMap[resources.getString(R.string.areyousureyouwanttocancelthisvisit)])
            .setCancelable(false)
            .setNegativeButton(
                App.hashMap[resources.getString(R.string.no)]!!
            ) { dialog, _ ->
                dialog.dismiss()
            }
            .setPositiveButton(
                App.hashMap[resources.getString(R.string.yes)]!!
            ) { dialog, _ ->
                finish()
                dialog.dismiss()
            }
            .create()
            .show()
    }
}
