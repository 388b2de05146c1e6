/*
 * Shows a list of plain strings, one name per row, each with a delete icon. Strings are appended
 * through add and addAll, with one insertion notice per item. Tapping the icon removes that string
 * from dataFilter, refreshes the whole list and reports the removed index to the
 * InviteItemClickListener, so the owner can drop the matching entry on its side. As in
 * FileReceiveProviderAdapter, the last row is a loading footer only while isLoadingAdded is true.
 */
package com.renrovel.anytimetelemedicine.view.patient.visit

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.renrovel.anytimetelemedicine.R
import com.renrovel.anytimetelemedicine.view.patient.history.InviteItemClickListener

import java.util.ArrayList

open class FileShareAdapter(var context: Context, private val listener: InviteItemClickListener) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Backing list whose indexes are the positions reported to the listener.
     */
    private val dataFilter: ArrayList<String> = arrayListOf()

    companion object {
        // View Types
        private const val ITEM = 0
        private const val LOADING = 1
    }

    /**
     * While true, the last row is bound as the loading footer and gets no delete action.
     */
    private var isLoadingAdded = false

    fun addAll(moveResults: ArrayList<String>) {
        for (result in moveResults) {
            add(result)
        }
    }
    private fun checkSize(): Boolean {
        return dataFilter.size == 0
    }

    private fun removeAt(position: Int) {
        dataFilter.removeAt(position)
        notifyDataSetChanged()
    }

    private fun getItem(position: Int): String {
        return dataFilter[position]
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        val inflater = LayoutInflater.from(parent.context)
        var viewHolder: RecyclerView.ViewHolder? = null
        when (viewType) {
            ITEM -> viewHolder = getViewHolder(parent, inflater)
            LOADING ->
                // create a new view
                return FooterHolder(
                    inflater.inflate(
                        R.layout.item_loading,
                        parent,
                        false
                    )
                )
        }
        // Only ITEM is handled here, so any type other than ITEM or LOADING leaves viewHolder null
        // and !! throws.
        return viewHolder!!
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    private fun getViewHolder(
        parent: ViewGroup,
        inflater: LayoutInflater
    ): RecyclerView.ViewHolder? {
        val viewHolder: RecyclerView.ViewHolder?
        val viewAlbumList =
            inflater.inflate(R.layout.file_share_item_search_patient, parent, false)
        viewHolder = AlbumListHolder(viewAlbumList)
        return viewHolder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (getItemViewType(position) == ITEM) {
            val holderAlbumList = holder as AlbumListHolder
            val item: String? = dataFilter?.get(position)
            holderAlbumList.tvFirstName.setText(dataFilter[position])

            // The position is read from the holder at tap time; a tap while the row has no
            // current position is ignored.
            holderAlbumList.ivDelete.setOnClickListener {
                val currentPosition = holderAlbumList.adapterPosition
                if (currentPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                // Both a single-row removal and a full data-set change are sent, so every
                // remaining row is rebound and picks up its new position.
                notifyItemRemoved(currentPosition)
                dataFilter.removeAt(currentPosition)
                notifyDataSetChanged()
                // The index passed on is the one the string had before removal: with [a, b, c] and
                // a tap on b, the listener gets 1 and the list becomes [a, c].
                listener.onItemClick(currentPosition)
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == dataFilter.size - 1 && isLoadingAdded) LOADING else ITEM
    }

    //add new item
    fun add(r: String) {
        dataFilter.add(r)
        notifyItemInserted(dataFilter.size - 1)
    }

    //remove item
    private fun remove(r: String) {
        // Removes only the first equal string, so with duplicates [x, x] one call leaves [x].
        val position = dataFilter.indexOf(r)
        if (position > -1) {
            dataFilter.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    //clear list adapter
    fun clear() {
        isLoadingAdded = false
        // Empties the list one row at a time from the front, and each removal sends its own
        // notice.
        while (itemCount > 0) {
            remove(getItem(0)!!)
        }
    }

    fun isEmpty(): Boolean {
        return itemCount == 0
    }

    //remove loading footer
    private fun removeLoadingFooter() {
        isLoadingAdded = false

        val position = dataFilter.size - 1
        val result = getItem(position)

        if (result != null) {
            dataFilter.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    override fun getItemCount(): Int {
        return dataFilter?.size ?: 0
    }

    protected inner class AlbumListHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        /**
         * The delete icon's listener is set again on every bind.
         */
        var ivDelete: ImageView = itemView.findViewById(R.id.ivDelete)
        var tvFirstName: TextView = itemView.findViewById(R.id.tvName)
    }

    //loading footer
    protected inner class FooterHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
