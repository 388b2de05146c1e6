/*
 * Shows the appointments scheduled for today, with a local date and time, the patient's full name
 * and a start button. The button is styled as startable once the appointment falls within 30
 * minutes of now. Data flows the same way as in the other appointment list. addData replaces the
 * list, onCreateViewHolder captures the context, and onBindViewHolder uses that context for
 * localized text from App.hashMap. Tapping the button posts PostStartAppointment1 over EventBus
 * whatever style the button shows.
 */
package com.renrovel.anytimetelemedicine.view.patient.history.adapter

import android.content.Context
import android.graphics.Color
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
import org.joda.time.DateTime

class TodayScheduledVisitsAdapter : RecyclerView.Adapter<TodayScheduledVisitsAdapter.ViewHolder>() {

    /**
     * The 'Z' is literal, so the UTC zone set in init decides how the time is read.
     */
    private val incomingDateFormatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
    private val displayDateFormatter = SimpleDateFormat("MMM dd, yyyy")
    private val displayTimeFormatter = SimpleDateFormat("h:mm a")
    var items = mutableListOf<Appointment>()
    lateinit var context: Context

    init {
        incomingDateFormatter.timeZone = TimeZone.getTimeZone("UTC")
        displayDateFormatter.timeZone = TimeZone.getDefault()
        displayTimeFormatter.timeZone = TimeZone.getDefault()
    }

    /**
     * Replaces the whole list and redraws it.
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
        val view = LayoutInflater.from(parent.context).inflate(R.layout.today_scheduled_visit_row, parent, false)
        // Kept so onBindViewHolder can resolve string resources.
        context = parent.context
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val appointment = items[position]

        try {
            val date:Date = incomingDateFormatter.parse(appointment.appointmentTime)
            val newDate:String = displayDateFormatter.format(date)
            val time:String = displayTimeFormatter.format(date)

            holder.txtDate.text = newDate
            holder.txtTime.text = time
        }
        catch (e:Exception) {
            holder.txtDate.text = ""
            holder.txtTime.text = ""
        }

        // The visit can be started from 30 minutes before its scheduled time
        val startVisitTime = appointment.appointmentTime
        // A separate UTC parser for the start-window check.
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"))
        val date = sdf.parse(startVisitTime);
        // The current moment plus 30 minutes, compared as an absolute instant.
        val dateTime = DateTime().plusMinutes(30)
        // Take an appointment at 10:20 when it is 10:00: the limit is 10:30, and 10:20 is at or
        // before it, so the button gets the start style. At 10:45 it stays grey. Equality counts
        // as startable.
        if(date <= dateTime.toDate()) {
            holder.buttonStartVisit.setBackgroundResource(R.drawable.todays_appointment_start)
            holder.buttonStartVisit.setTextColor(Color.WHITE);
        }else{
            holder.buttonStartVisit.setBackgroundResource(R.drawable.todays_appointment_no_start)
            holder.buttonStartVisit.setTextColor(Color.GRAY);
        }

        // Joins first and last name with a space, then the localized "has an appointment today"
        // phrase.
        holder.txtPatient.text = appointment.patientFirstName+" "+ appointment.patientLastName +" "+App.hashMap[context.resources.getString(R.string.hasanappointmenttoday)]
        holder.buttonStartVisit.setOnClickListener {
            EventBus.getDefault().post(PostStartAppointment1(appointment))
        }
        // The label is set only when the map exists; otherwise the button keeps its current text.
        if(App.hashMap!=null) {
            holder.buttonStartVisit.text = App.hashMap[context.resources.getString(R.string.startVisit)]
        }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val txtDate: TextView = view.findViewById(R.id.txtDate)
        val txtPatient: TextView = view.findViewById(R.id.txtPatient)
        val buttonStartVisit: Button = view.findViewById(R.id.buttonStartVisit)
        val txtTime: TextView = view.findViewById(R.id.txtTime)
    }
}
