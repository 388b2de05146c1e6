/*
 * Shows patients in a RecyclerView, one fragment_patient row each, with the full name and two
 * buttons. The adapter handles no clicks itself: each button carries its row's Patient as its tag
 * and posts an event on the default EventBus, PatientClickEvent to start a visit and
 * EventEditPatient to edit, for whatever subscriber is registered. Button labels are read from the
 * shared App.hashMap.
 */
package com.renrovel.anytimetelemedicine.view.patient.children.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renrovel.anytimetelemedicine.App
import com.renrovel.anytimetelemedicine.R
import com.renrovel.anytimetelemedicine.repository.model.Patient
import com.renrovel.anytimetelemedicine.util.PatientClickEvent
import com.renrovel.anytimetelemedicine.util.custom_ui.RobotoMediumTextview
import org.greenrobot.eventbus.EventBus

class ChildrenRecyclerViewAdapter(private val mContext: Context,
                                  private val mValues: List<Patient>) : RecyclerView.Adapter<ChildrenRecyclerViewAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder { // Create a new View.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.fragment_patient, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) { // Get the data model based on position
        val patient = mValues[position]
        // Set item views based on your views and data model
        holder.txtPatient.text = patient.firstName + " " + patient.lastName
        // The tags are reset on every bind, so a recycled row's listener reads the patient it now
        // shows, not the one it was first bound to.
        holder.bStartVisit.tag = patient
        holder.bEditPatient.tag = patient
        holder.bStartVisit.setOnClickListener { v ->
            EventBus.getDefault().post(
                PatientClickEvent(
                    v.tag as Patient
                )
            )
        }
        holder.bEditPatient.setOnClickListener { v ->
            EventBus.getDefault().post(
                EventEditPatient(
                    v.tag as Patient
                )
            )
        }

        if (App.hashMap != null) {
            // If either key is missing, the !! throws and both buttons fall back to the literal
            // labels Edit and RequestVisit; only a map-supplied edit label is upper-cased.
            try{
            holder.bEditPatient.text = App.hashMap.get("Edit")!!.toString().toUpperCase()
            holder.bStartVisit.text = App.hashMap.get("RequestVisit")!!.toString()
        }catch (e: Exception){
                holder.bEditPatient.text = "Edit".toString()
                holder.bStartVisit.text = "RequestVisit".toString()
            }}
    }

    override fun getItemCount(): Int {
            return mValues.size
        }

        inner class ViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {

            val txtPatient: TextView = mView.findViewById<RobotoMediumTextview>(R.id.txtPatient)
            val bStartVisit: Button = mView.findViewById(R.id.bStartVisit)
            val bEditPatient: Button = mView.findViewById(R.id.editPatientButton)

        }

}
