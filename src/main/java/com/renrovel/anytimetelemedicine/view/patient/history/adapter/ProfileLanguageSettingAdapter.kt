/*
 * Lists strings as item_search_patient rows, each with a name label and a radio button for picking
 * one. The chosen index is kept outside the adapter in App.selectedPosition. A click stores the
 * index, rebinds every row so only that radio shows checked, then reports the position to the
 * InviteItemClickListener. Rows are added through add and addAll and removed through clear, each
 * notifying RecyclerView of the change. The last position gets the item_loading view type only
 * while isLoadingAdded is true.
 */
package com.renrovel.anytimetelemedicine.view.patient.history.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import androidx.annotation.NonNull
import androidx.recyclerview.widget.RecyclerView
import com.renrovel.anytimetelemedicine.App
import com.renrovel.anytimetelemedicine.R
import com.renrovel.anytimetelemedicine.view.patient.history.InviteItemClickListener

open class ProfileLanguageSettingAdapter(var context: Context, private val listener: InviteItemClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var isLoadingAdded = false
    private var dataFilter:ArrayList<String>? = ArrayList()
    private fun checkSize(): Boolean {
        return dataFilter!!.size == 0
    }

    private fun removeAt(position: Int) {
        dataFilter!!.removeAt(position)
        notifyDataSetChanged()
    }

    private fun getItem(position: Int): String {
        return dataFilter!![position]
    }

    @NonNull
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder?
        val inflater = LayoutInflater.from(parent.context)
        // An unknown view type leaves viewHolder null, and the !! below then throws.
        when (viewType) {
            ITEM -> {
                viewHolder = getViewHolder(parent, inflater)
            }
            LOADING -> {
                val v2 = inflater.inflate(R.layout.item_loading, parent, false)
                viewHolder = FooterHolder(v2)
            }
            else -> viewHolder = null
        }
        return viewHolder!!
    }

    private fun getViewHolder(parent: ViewGroup, inflater: LayoutInflater): RecyclerView.ViewHolder {
        var viewHolder : AlbumListHolder
            val v1 = inflater.inflate(R.layout.item_search_patient, parent, false)
            viewHolder = AlbumListHolder(v1)
        return viewHolder
    }

    override fun onBindViewHolder(@NonNull holder: RecyclerView.ViewHolder, position: Int) {
            when (getItemViewType(position)) {
                ITEM -> {
                    val holder = holder as AlbumListHolder
                    val result: String? = if (dataFilter != null) dataFilter!![position] else null
                    holder.tvFirstName.text = dataFilter!![position]
                    // The checked state is set on every bind because a recycled holder keeps the
                    // previous row's radio state.
                    holder.rbItem.isChecked = App.selectedPosition == position
                    holder.rbItem.setOnClickListener(View.OnClickListener {
                        // The position is captured at bind time; notifyDataSetChanged rebinds all
                        // rows, clearing the old check, before the listener hears the new index.
                        App.selectedPosition = position
                        notifyDataSetChanged()
                        listener.onItemClick(position)
                    })

                }
            }
    }

    override fun getItemViewType(position: Int): Int {
        // Example: with 5 items and isLoadingAdded true, position 4 is LOADING; onBindViewHolder
        // fills only ITEM rows, so that row gets no text.
        return if (position == dataFilter!!.size - 1 && isLoadingAdded) LOADING else ITEM
    }

    /**
     * Appends an item and notifies the insertion.
     */
    fun add(r: String) {
        dataFilter!!.add(r)
        notifyItemInserted(dataFilter!!.size - 1)
    }

    private fun remove(r: String) {
        // indexOf finds only the first match, so duplicate strings come off one per call; a string
        // that is absent changes nothing.
        val position = dataFilter!!.indexOf(r)
        if (position > -1) {
            dataFilter!!.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    /**
     * to add multiple response
     */
    fun addAll(moveResults: ArrayList<String>) {
        for (result in moveResults) {
            add(result)
        }
    }

    fun clear() {
        isLoadingAdded = false
        // Each pass removes index 0 and sends one notifyItemRemoved, and itemCount drops by one
        // each time, so the loop ends once the list is empty.
        while (itemCount > 0) {
            remove(getItem(0)!!)
        }
    }

    val isEmpty: Boolean
        get() = itemCount == 0

    private fun removeLoadingFooter() {
        isLoadingAdded = false
        // The last entry is treated as the footer; on an empty list the index is -1 and getItem
        // throws.
        val position = dataFilter!!.size - 1

        val result = getItem(position)

        if (result != null) {
            dataFilter!!.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    /**
     * @return number of items, or 0 when there is no list
     */
    override fun getItemCount(): Int {
        return if (dataFilter != null) dataFilter!!.size else 0
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Holder for the loading footer row.
     */
    protected inner class FooterHolder constructor(itemView: View?) : RecyclerView.ViewHolder(itemView!!)

    protected inner class AlbumListHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvFirstName: TextView = itemView.findViewById(R.id.tvName)
        var rbItem: RadioButton = itemView.findViewById(R.id.rbItem)

    }

    companion object {
        private const val ITEM = 0
        private const val LOADING = 1
    }
}
