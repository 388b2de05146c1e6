/*
 * Lists PatientFile entries in a RecyclerView, with each row showing the file name and an icon
 * chosen from the file's extension. Rows come in through add and addAll, which append to
 * dataFilter and send one insertion notice per item. Tapping a row whose extension is png, jpeg or
 * jpg swaps ShowImageFragment2 into containerNew, opened at that file's place in images, and puts
 * the change on the back stack. Any other extension is passed to the system as an ACTION_VIEW
 * intent for fileTempUrl.
 */
package com.renrovel.anytimetelemedicine.view.patient.visit

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.renrovel.anytimetelemedicine.R
import com.renrovel.anytimetelemedicine.repository.model.PatientFile
import com.renrovel.anytimetelemedicine.view.patient.history.InviteItemClickListener1

import java.util.ArrayList

open class FileReceiveProviderAdapter(
    var context: Context,
    var activity: FragmentActivity,
    private val listener: InviteItemClickListener1,
    var images: ArrayList<String>
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Backing list for every row; its size is the item count and its indexes are the adapter
     * positions.
     */
    private val dataFilter: ArrayList<PatientFile> = arrayListOf()

    companion object {
        // View Types
        private const val ITEM = 0
        private const val LOADING = 1
    }

    /**
     * While true, getItemViewType treats the last entry as the loading footer instead of a file
     * row; clear and removeLoadingFooter set it back to false.
     */
    private var isLoadingAdded = false

    /**
     * Appends in the given order and sends one notice per item; an empty list changes nothing.
     */
    fun addAll(moveResults: ArrayList<PatientFile>) {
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

    private fun getItem(position: Int): PatientFile {
        return dataFilter[position]
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        val inflater = LayoutInflater.from(parent.context)
        var viewHolder: RecyclerView.ViewHolder? = null
        when (viewType) {
            // Only ITEM and LOADING are handled, so any other view type leaves viewHolder null and
            // the !! below throws.
            ITEM -> viewHolder = getViewHolder(parent, inflater)
            LOADING ->
                // create a new view
                return FooterHolder(inflater.inflate(R.layout.item_loading, parent, false))
        }
        return viewHolder!!
    }

    override fun getItemId(position: Int): Long {
        // Ids equal the row position, so a row's id shifts whenever an earlier row is removed.
        return position.toLong()
    }

    private fun getViewHolder(parent: ViewGroup, inflater: LayoutInflater): RecyclerView.ViewHolder? {
        val viewHolder: RecyclerView.ViewHolder?
        val viewAlbumList = inflater.inflate(R.layout.receive_file_list, parent, false)
        viewHolder = AlbumListHolder(viewAlbumList)
        return viewHolder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (getItemViewType(position) == ITEM) {
            val holderAlbumList = holder as AlbumListHolder
            holderAlbumList.tvFirstName.text = dataFilter[position].fileName
            holderAlbumList.ivPlace.setImageResource(imageSetToList(dataFilter, position))

            holder.itemView.setOnClickListener {
                // Matching is case-exact, as in imageSetToList: ".png" and ".PNG" open the in-app
                // viewer, while ".Png" falls to the else branch and is opened by another app.
                when (dataFilter[position].extension) {

                    ".PNG", ".png", ".JPEG", ".jpeg", ".JPG", ".jpg" -> {
                        // Finds the first entry in images equal to this file's fileTempUrl. With
                        // images [a, b, c] and fileTempUrl b the index is 1; with no match it
                        // stays 0, so the viewer opens on the first image.
                        var index = 0
                        for (i in images.indices) {
                            if (images[i] == dataFilter[position].fileTempUrl) {
                                index = i
                                break
                            } else {
                                index = 0
                            }
                        }
                        context.let {
                            // The fragment gets the whole images list plus the start index, and
                            // addToBackStack lets Back return to this list.
                            activity?.supportFragmentManager?.beginTransaction()
                                ?.replace(R.id.containerNew, ShowImageFragment2.newInstance(images, index),  null)
                                ?.addToBackStack(null)
                                ?.commit()
                        }
                    }

                    else -> {
                        val uri: Uri = Uri.parse("${dataFilter[position].fileTempUrl}")
                        val intent = Intent(Intent.ACTION_VIEW, uri)
                        // Does nothing if no installed app handles the URI.
                        try {
                            context.startActivity(intent)
                        } catch (e: ActivityNotFoundException) {
                        }
                    }

                }
            }
        }
    }

    /**
     * Maps an extension to a drawable by exact, case-sensitive comparison, reading this.dataFilter
     * rather than the parameter; both the all-upper and all-lower forms are listed, and anything
     * else falls to ic_share_unknow.
     */
    private fun imageSetToList(dataFilter: ArrayList<PatientFile>, position: Int): Int {
        val imageSource: Int
        when (this.dataFilter[position].extension) {

            ".pdf", ".PDF" -> imageSource = R.drawable.ic_share_pdf
            ".xls", ".XLS" -> imageSource = R.drawable.ic_share_excel
            ".xlsx", ".XLSX" -> imageSource = R.drawable.ic_share_excel
            ".doc", ".DOC" -> imageSource = R.drawable.ic_share_word
            ".docx", ".DOCX" -> imageSource = R.drawable.ic_share_word
            ".jpg", ".JPG" -> imageSource = R.drawable.ic_share_image
            ".png", ".PNG" -> imageSource = R.drawable.ic_share_image
            ".ppt", ".PPT" -> imageSource = R.drawable.ic_share_ppt
            ".pptx", ".PPTX" -> imageSource = R.drawable.ic_share_ppt
            ".mov", ".MOV" -> imageSource = R.drawable.ic_share_mp4
            ".mp4", ".MP4" -> imageSource = R.drawable.ic_share_mp4
            ".wmv", ".WMV" -> imageSource = R.drawable.ic_share_mp4
            ".jpeg", ".JPEG" -> imageSource = R.drawable.ic_share_image
            else -> imageSource = R.drawable.ic_share_unknow
        }
        return imageSource
    }

    override fun getItemViewType(position: Int): Int {
        // With three entries and isLoadingAdded true, position 2 reports LOADING and positions 0
        // and 1 report ITEM.
        return if (position == dataFilter.size - 1 && isLoadingAdded) LOADING else ITEM
    }

    //add new item
    fun add(r: PatientFile) {
        dataFilter.add(r)
        notifyItemInserted(dataFilter.size - 1)
    }

    //remove item
    private fun remove(r: PatientFile) {
        // indexOf compares with equals and returns the first match, so only one of several equal
        // entries is removed; -1 means the entry is absent and no notice is sent.
        val position = dataFilter.indexOf(r)
        if (position > -1) {
            dataFilter.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    //clear list adapter
    fun clear() {
        isLoadingAdded = false
        // Removes row 0 until none are left, sending one removal notice per row instead of a
        // single range change.
        while (itemCount > 0) {
            remove(getItem(0)!!)
        }
    }

    fun isEmpty(): Boolean {
        return itemCount == 0
    }

    //remove loading footer
    private fun removeLoadingFooter() {
        // Drops the last entry as the footer; on an empty list the index is -1 and getItem throws.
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

    /**
     * Holds the name and icon views of receive_file_list so binding does not look them up again.
     */
    protected inner class AlbumListHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvFirstName: TextView = itemView.findViewById(R.id.tvFileName)
        var ivPlace: ImageView = itemView.findViewById(R.id.image)
    }

    //loading footer
    protected inner class FooterHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
