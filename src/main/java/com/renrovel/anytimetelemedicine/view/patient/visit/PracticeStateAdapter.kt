/*
 * Shows practice visits in a RecyclerView with one radio button per row and remembers which
 * practice the user picked. The chosen row index and its PracticeVisit are kept together:
 * replaceData clears both, and clicking a radio button that ends up checked sets both, posts a
 * full refresh and emits true on publishSubject. The refresh rebinds every row, and each row
 * checks its button only if its position equals selectedItem, so only one row stays checked across
 * recycled views. onAttachedToRecyclerView must run before any click, because setSelectedItem
 * posts through the stored RecyclerView.
 */
package com.renrovel.anytimetelemedicine.view.patient.visit

import android.telephony.PhoneNumberUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renrovel.anytimetelemedicine.R
import com.renrovel.anytimetelemedicine.repository.model.PracticeVisit
import io.reactivex.subjects.PublishSubject

class PracticeStateAdapter(private var dataset: MutableList<PracticeVisit>) : RecyclerView.Adapter<PracticeStateAdapter.ViewHolder>() {

    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        var nameTextview: TextView = view.findViewById(R.id.practiceContentName)
        var hoursTextView: TextView = view.findViewById(R.id.practiceAddress1)
        var phoneTextView: TextView = view.findViewById(R.id.practicePhone)
        var addPracticeCheckBox: RadioButton = view.findViewById(R.id.addPracticeCheckbox)
    }

    /**
     * -1 means nothing is selected; no row has that position, so every button binds unchecked.
     */
    var selectedItem = -1
    var selectedPractice: PracticeVisit? = null
    private lateinit var mRecyclerView: RecyclerView
    var publishSubject: PublishSubject<Boolean> = PublishSubject.create()

    /**
     * Refills the adapter's own list in place and drops the selection, because old positions would
     * now point at different practices.
     */
    fun replaceData(dataset: List<PracticeVisit>) {
        selectedItem = -1
        selectedPractice = null
        this.dataset.clear()
        this.dataset.addAll(dataset)
        notifyDataSetChanged()
    }

    override fun getItemCount() = dataset.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val adapterLayout = LayoutInflater.from(parent.context)
            .inflate(R.layout.content_practice, parent, false)

        return ViewHolder(adapterLayout)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        mRecyclerView = recyclerView
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val practiceDetail = dataset[position]

        holder.nameTextview.text = practiceDetail.practiceName
        holder.hoursTextView.text = practiceDetail.hoursOfOperation

        // Hours text containing "By Appointment Only" hides the phone; any other text shows the
        // number formatted for the US.
        if(!practiceDetail.hoursOfOperation.contains("By Appointment Only")) {
            holder.phoneTextView.text = formatPhone(practiceDetail.practicePhone)
            holder.phoneTextView.visibility = View.VISIBLE
        } else holder.phoneTextView.visibility = View.GONE
        // Closed practices are dimmed to half opacity, disabled and lose their radio button, so
        // they cannot be selected.
        holder.view.isEnabled = practiceDetail.isOpenNow
        if(practiceDetail.isOpenNow) {
            holder.view.alpha = 1f
            holder.addPracticeCheckBox.visibility = View.VISIBLE
        } else {
            holder.view.alpha = 0.5f
            holder.addPracticeCheckBox.visibility = View.GONE
        }

        // A click that leaves the button checked selects this row; clicking an already checked
        // RadioButton leaves it checked and selects it again.
        holder.addPracticeCheckBox.setOnClickListener {
            if (holder.addPracticeCheckBox.isChecked) {
                setSelectedItem(position,practiceDetail)
            }
        }

        // Setting isChecked from code does not fire the click listener, so rebinding never changes
        // the selection.
        holder.addPracticeCheckBox.isChecked = selectedItem == position
    }

    private fun formatPhone(phoneNumber: String): String = PhoneNumberUtils.formatNumber(phoneNumber, "US")

    private fun setSelectedItem(position: Int, practice:PracticeVisit) {
        selectedItem = position
        selectedPractice = practice
        // Posting delays the refresh until after the current click is handled, rather than
        // rebinding rows in the middle of the click.
        mRecyclerView.post {
            notifyDataSetChanged()
        }
        publishSubject.onNext(true)
    }
}
