/*
 * Lists upcoming appointments as rows, turning each appointment's UTC timestamp into a local date
 * and a local time and wiring a start button that posts an event over EventBus. addData swaps the
 * whole list and redraws it. onCreateViewHolder inflates a row and stores the parent's context.
 * onBindViewHolder then reads that context to look up the localized button label. The three
 * formatters are built once and shared by every bind.
 */
package com.renrovel.anytimetelemedicine.view.patient.history.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.renrovel.anytimetelemedicine.App
import com.renrovel.anytimetelemedicine.R
import com.renrovel.anytimetelemedicine.repository.model.Appointment

import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

import org.greenrobot.eventbus.EventBus

class ScheduledVisitsAdapter : RecyclerView.Adapter<ScheduledVisitsAdapter.ViewHolder>() {

    /**
     * The 'Z' is matched as literal text, so the zone comes from the UTC setting in init, not from
     * the string. A stored 14:30 shows as 9:30 AM on a device set to UTC-5.
     */
    private val incomingDateFormatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
    private val displayDateFormatter = SimpleDateFormat("MMM dd, yyyy")
    private val displayTimeFormatter = SimpleDateFormat("h:mm a")
    var items = mutableListOf<Appointment>()
    /**
     * Assigned in onCreateViewHolder; RecyclerView creates a holder before binding it, so the
     * context is set before onBindViewHolder reads it.
     */
    lateinit var context: Context

    init {
        incomingDateFormatter.timeZone = TimeZone.getTimeZone("UTC")
        displayDateFormatter.timeZone = TimeZone.getDefault()
        displayTimeFormatter.timeZone = TimeZone.getDefault()
    }

    /**
     * Replaces the contents rather than appending, then refreshes every row.
     */
    fun addData(data: List<Appointment>) {
        items.clear()
        items.addAll(data)
        this.notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.scheduled_visit_row, parent, false)
        context = parent.context
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val appointment = items[position]

        // parse throws when the text does not match the pattern. The catch blanks the fields so a
        // recycled row does not keep the previous appointment's date.
        try {
            val date:Date = incomingDateFormatter.parse(appointment.appointmentTime)
            val newDate:String = displayDateFormatter.format(date)
            val time:String = displayTimeFormatter.format(date)

            holder.txtDate.text = newDate
            holder.txtTime.text = time
        }
        catch (e:Exception) {
            holder.txtDate.text = ""
            holder.txtDate.text = ""
            holder.txtTime.text = ""
        }

        holder.txtPatient.text = appointment.patientFirstName
        holder.txtClinicianName.text = appointment.practiceDisplayName
        // The listener is set again on each bind, so a recycled row posts the appointment it now
        // shows.
        holder.buttonStartVisit.setOnClickListener {
            EventBus.getDefault().post(PostStartAppointment(appointment))
        }
        // The label is looked up in App.hashMap, keyed by the text of the startVisit string
        // resource.
        holder.buttonStartVisit.text = App.hashMap[context.resources.getString(R.string.startVisit)]

    }

    /**
     * Looks up the row's views once, so binding does not search the layout again.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val txtDate: TextView = view.findViewById(R.id.txtDate)
        val txtPatient: TextView = view.findViewById(R.id.txtPatient)
        val buttonStartVisit: Button = view.findViewById(R.id.buttonStartVisit)
        val txtTime: TextView = view.findViewById(R.id.txtTime)
        val txtClinicianName: TextView = view.findViewById(R.id.txtClinicianName)
    }
}
