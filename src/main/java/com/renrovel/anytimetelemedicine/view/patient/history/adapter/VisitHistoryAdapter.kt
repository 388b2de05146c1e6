/*
 * Lists completed visits with the complaint, practice, patient first name and completion date.
 * Each row has a link that opens ShowHistoryFragment for that visit inside the hosting activity.
 * Unlike the appointment lists, addData appends, and clear removes rows one at a time. The
 * complaint text is chosen by the saved language preference.
 */
package com.renrovel.anytimetelemedicine.view.patient.history.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.renrovel.anytimetelemedicine.App
import com.renrovel.anytimetelemedicine.R
import com.renrovel.anytimetelemedicine.repository.model.Visit
import com.renrovel.anytimetelemedicine.view.patient.history.fragment.ShowHistoryFragment

import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

open class VisitHistoryAdapter(var activity:FragmentActivity) : RecyclerView.Adapter<VisitHistoryAdapter.ViewHolder>() {

    /**
     * Expects milliseconds. completedDate arrives without a zone marker, so the bind appends the
     * literal 'Z' and parses it as UTC.
     */
    private val incomingDateFormatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
    private val displayDateFormatter = SimpleDateFormat("MMM dd, yyyy")
    private var items = mutableListOf<Visit>()

    init {
        incomingDateFormatter.timeZone = TimeZone.getTimeZone("UTC")
        displayDateFormatter.timeZone = TimeZone.getDefault()
    }

    /**
     * Appends to what is already shown. Callers that want to replace the list call clear first.
     */
    fun addData(data: List<Visit>) {
        items.addAll(data)
        this.notifyDataSetChanged()
    }

    fun clear() {
        // Each pass removes the current first item and sends its own notifyItemRemoved, so
        // itemCount falls to zero and the loop ends.
        while (itemCount > 0) {
            remove(getItem(0))
        }
    }

    private fun getItem(position: Int): Visit {
        return items[position]
    }

    private fun remove(r: Visit) {
        // indexOf matches by equals and returns the first match, so removing getItem(0) always
        // finds index 0.
        val position = items.indexOf(r)
        if (position > -1) {
            items.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val visit = items[position]
        // App.prefs must already be set, or !! throws NullPointerException. A languages value
        // above 1 selects the Spanish complaint text.
        if(App.prefs!!.languages >1)
        {
            holder.txtComplaint.text = visit.spanishPrimaryComplaint
         }else {
            holder.txtComplaint.text = visit.primaryComplaintName
        }
        holder.txtClinicianName.text = visit.practiceName

        try {
            // Keeps the text before the first space: "Ana Lopez" shows as "Ana".
            val names = visit.patientName.split(" ")
            if (names.isNotEmpty()) {
                holder.txtPatient.text = names[0]
            }


            // For example, "…T14:30:00.000" becomes "…T14:30:00.000Z" before parsing.
            val date:Date = incomingDateFormatter.parse(visit.completedDate + "Z")
            val newDate: String = displayDateFormatter.format(date)
            holder.txtDate.text = newDate

            // These lines run only after the date parses. If the parse fails, the catch skips them
            // and the row keeps its earlier link text and handler.
            holder.txtPhotoAndFiles.text=App.hashMap[activity.resources.getString(R.string.photosAndFiles)]
            holder.txtPhotoAndFiles.setOnClickListener {
                val fragment = ShowHistoryFragment.newInstance(visit)
                // Replaces the containerNew view and adds the change to the back stack, so Back
                // returns to this list.
                activity.supportFragmentManager.beginTransaction()
                    .replace(R.id.containerNew, fragment, null)
                    .addToBackStack(null)
                    .commit()
            }
        }
        catch (e:Exception) {
            holder.txtDate.text = ""
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.visit_history_row, parent, false)
        return ViewHolder(view)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val txtPhotoAndFiles:TextView = view.findViewById(R.id.txtPhotoAndFiles)
        val txtDate:TextView = view.findViewById(R.id.txtDate)
        val txtClinicianName:TextView = view.findViewById(R.id.txtClinicianName)
        val txtPatient:TextView = view.findViewById(R.id.txtPatient)
        val txtComplaint:TextView = view.findViewById(R.id.txtComplaint)
    }
}
