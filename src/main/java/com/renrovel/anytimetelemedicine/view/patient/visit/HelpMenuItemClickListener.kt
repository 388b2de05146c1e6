/*
 * Maps the items of the visit screen's popup help menu to actions on the owning
 * ChatAndVisitActivity: a browser intent for each web page, or its showAlert.
 */
package com.renrovel.anytimetelemedicine.view.patient.visit

import android.content.Intent
import android.net.Uri
import android.view.MenuItem
import android.widget.PopupMenu
import com.renrovel.anytimetelemedicine.App
import com.renrovel.anytimetelemedicine.R

/**
 * Help menu of the visit screen: the help pages open in the browser, support hours show in an
 * alert.
 */
class HelpMenuItemClickListener(private val activity: ChatAndVisitActivity) : PopupMenu.OnMenuItemClickListener {

    override fun onMenuItemClick(item: MenuItem): Boolean {
        val resources = activity.resources
        when (item.itemId) {
            R.id.helpDesk ->
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://help.support.example/help/patients")))

            // The three translated labels are joined with single spaces. Each "as String" cast
            // throws if its key is absent from App.hashMap.
            R.id.supportHours ->
                activity.showAlert(
                    App.hashMap[resources.getString(R.string.pleaseCall)] as String + " " +
                            App.hashMap[resources.getString(R.string.hoursForSupport)] as String + " " +
                            App.hashMap[resources.getString(R.string.supportAfterHours)] as String
                )

            R.id.submitTicket ->
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://help.support.example/help/contact-feedback")))
        }
        // Returns true for every item, unknown ids included, so each click is reported as handled.
        return true
    }
}
