/*
 * Displays a list of ProviderFile entries as rows, each showing the file name and an icon chosen
 * from its extension, and reacts when a row is tapped. Callers fill the list through add or
 * addAll, which append to dataFilter and notify the RecyclerView of each insertion; clear empties
 * it one row at a time. When flag is true, a tap on a .jpg, .png or .jpeg row opens the shared
 * images list in ShowImageFragment, and a tap on any other row sends an ACTION_VIEW intent. When
 * flag is false, every tap opens a dialog instead.
 */
package com.renrovel.anytimetelemedicine.view.patient.visit

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.renrovel.anytimetelemedicine.App
import com.renrovel.anytimetelemedicine.R
import com.renrovel.anytimetelemedicine.repository.model.ProviderFile
import com.renrovel.anytimetelemedicine.view.patient.history.InviteItemClickListener1

/**
 * images holds the URLs passed to the image viewer and is matched against each row's fileTempUrl.
 * flag selects what a tap does for every row.
 */
class FileReceiveAdapter(var context: Context, var activity: FragmentActivity, private val listener: InviteItemClickListener1, var images: ArrayList<String>, var flag: Boolean) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * When this is true, getItemViewType treats the last row as a LOADING footer instead of a file
     * row.
     */
    private var isLoadingAdded = false
    /**
     * This is the only backing list: item count, view types and binding all index into it.
     */
    private var dataFilter = arrayListOf<ProviderFile>()

    /**
     * Each element goes through add, so the RecyclerView receives one insertion notice per file
     * rather than a full refresh.
     */
    fun addAll(moveResults: ArrayList<ProviderFile>) {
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

    private fun getItem(position: Int): ProviderFile {
        return dataFilter[position]
    }

    /**
     * Row layouts are chosen by getItemViewType, so the two must use the same ITEM and LOADING
     * constants.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var viewHolder: RecyclerView.ViewHolder? = null
        val inflater = LayoutInflater.from(parent.context)
        when (viewType) {
            ITEM -> viewHolder = getViewHolder(parent, inflater)
            LOADING -> {
                val viewLoading: View = inflater.inflate(R.layout.item_loading, parent, false)
                viewHolder = FooterHolder(viewLoading)
            }
            else -> {
                // Any view type other than ITEM or LOADING throws here instead of returning a
                // holder.
                throw  NullPointerException()
            }
        }
        return viewHolder!!
    }

    private fun getViewHolder(parent: ViewGroup, inflater: LayoutInflater): RecyclerView.ViewHolder {
        val viewLoading: View = inflater.inflate(R.layout.receive_file_list, parent, false)
        return AlbumListHolder(viewLoading)

    }

    /**
     * Only ITEM rows are bound. A LOADING footer keeps its inflated layout unchanged.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemViewType = getItemViewType(position)
        when (itemViewType) {
            ITEM -> {
                val cat = holder as AlbumListHolder
                cat.tvFirstName.text = dataFilter[position].fileName
                cat.ivPlace.setImageResource(imageSetToList(dataFilter, position))

                // The listener captures the position from bind time and reads dataFilter at that
                // index when it is tapped.
                holder.itemView.setOnClickListener {
                    if (flag) {

                        // Extensions include the leading dot and match only as all-lowercase or
                        // all-uppercase. For example ".Jpg" falls through to the intent branch.
                        when (dataFilter[position].extension) {
                            ".JPG", ".PNG", ".jpg", ".png", ".JPEG", ".jpeg" -> {
                                // index of the tapped file among the viewer images, first one if not found
                                var i = 0
                                for (index in 0 until images.size) {
                                    val s = images[index]
                                    if (s == dataFilter[position].fileTempUrl) {
                                        i = index
                                        break
                                    }
                                }

                                // The viewer gets the full images list and a starting index. For
                                // example, if the tapped file's URL is images[2], it opens at 2.
                                val newFragment = ShowImageFragment.newInstance(images, i)
                                val transaction = activity.supportFragmentManager.beginTransaction()
                                // The fragment is added over R.id.containerNew rather than
                                // replacing it, and goes on the back stack, so pressing Back
                                // removes it.
                                transaction.add(R.id.containerNew, newFragment, null).addToBackStack(null).commit()

                            }
                            else -> {
                                // A null fileTempUrl becomes the string "null" here. When no app
                                // handles the URI, the user is told the file cannot be opened.
                                val uri = Uri.parse(dataFilter[position].fileTempUrl.toString())
                                val intent = Intent(Intent.ACTION_VIEW, uri)
                                try {
                                    context.startActivity(intent)
                                } catch (e: ActivityNotFoundException) {
                                    Toast.makeText(context, "This file cannot be opened", Toast.LENGTH_SHORT).show()
                                }
                            }
                        }

                    } else {
                        // The message and button label are looked up in App.hashMap, keyed by the
                        // text of string resources, and the dialog can only be closed with its
                        // button.
                        val builder = AlertDialog.Builder(activity)
                        builder.setTitle(dataFilter[position].fileName)
                                .setCancelable(false)
                                .setMessage(App.hashMap[context.resources.getString(R.string.filessentbyclinicianappicon)].toString())
                                .setPositiveButton(App.hashMap[context.getString(R.string.close)], DialogInterface.OnClickListener { dialog, _ ->
                                    dialog.dismiss()
                                })
                                .show()
                    }


                }

            }
        }
    }

    /**
     * Each extension maps to an icon drawable, for example ".docx" to ic_share_word and ".wmv" to
     * ic_share_mp4. Anything not listed, including mixed-case forms, gets ic_share_unknow.
     */
    private fun imageSetToList(dataFilter: ArrayList<ProviderFile>, position: Int): Int {
        return when (this.dataFilter[position].extension) {
            ".pdf", ".PDF" -> {
                R.drawable.ic_share_pdf
            }
            ".MOV", ".mov" -> {
                R.drawable.ic_share_mp4
            }
            ".PNG", ".png" -> {
                R.drawable.ic_share_image
            }
            ".xls", ".XLS" -> {
                R.drawable.ic_share_excel
            }
            ".doc", ".DOC", ".docx", ".DOCX" -> {
                R.drawable.ic_share_word
            }
            ".jpg", ".JPG" -> {
                R.drawable.ic_share_image
            }
            ".JPEG", ".jpeg" -> {
                R.drawable.ic_share_image
            }
            ".ppt", ".PPT" -> {
                R.drawable.ic_share_ppt
            }
            ".pptx", ".PPTX" -> {
                R.drawable.ic_share_ppt
            }
            ".MP4", ".mp4" -> {
                R.drawable.ic_share_mp4
            }
            ".WMV", ".wmv" -> {
                R.drawable.ic_share_mp4
            }
            ".xlsx", ".XLSX" -> {
                R.drawable.ic_share_excel
            }
            else -> {
                R.drawable.ic_share_unknow
            }
        }
    }

    /**
     * For example, with 5 files and isLoadingAdded set, positions 0 to 3 are ITEM and position 4
     * is LOADING.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == dataFilter.size - 1 && isLoadingAdded) {
            LOADING
        } else {
            ITEM
        }
    }

    override fun getItemCount(): Int {
        return dataFilter.size
    }

    /**
     * The new row is always appended at the end, so the insertion index is the new size minus one.
     */
    fun add(r: ProviderFile) {
        dataFilter.add(r)
        notifyItemInserted(dataFilter.size - 1)
    }

    private fun remove(r: ProviderFile) {
        val position = dataFilter.indexOf(r)
        if (position > -1) {
            dataFilter.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    /**
     * The loading flag is reset first. Rows are then removed from the front one at a time, each
     * with its own removal notice, until itemCount is 0.
     */
    fun clear() {
        isLoadingAdded = false
        while (itemCount > 0) {
            remove(getItem(0))
        }
    }

    fun isEmpty(): Boolean {
        return itemCount == 0
    }

    /**
     * The ID is the row's current position, so it follows the position and not the file.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * This drops the last entry from dataFilter, assuming that entry is the footer, and clears the
     * loading flag.
     */
    private fun removeLoadingFooter() {
        isLoadingAdded = false
        val position = dataFilter.size - 1
        val result: ProviderFile = getItem(position)

        if (result != null) {
            dataFilter.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    /**
     * protected class AlbumListHolder.
     */
    protected inner class AlbumListHolder
    /**
     * Constructor for album list holder.
     *
     * @param itemView item view.
     */(itemView: View) : RecyclerView.ViewHolder(itemView) {
        // These look up the name text view and the icon view once per holder, and onBindViewHolder
        // fills them.
        var tvFirstName: TextView = itemView.findViewById(R.id.tvFileName)
        var ivPlace: ImageView = itemView.findViewById(R.id.image)
    }

    /**
     * These two values are the only view types that onCreateViewHolder accepts.
     */
    companion object {
        private const val ITEM = 0
        private const val LOADING = 1
    }


    protected inner class FooterHolder(itemView: View) : RecyclerView.ViewHolder(itemView)


}
