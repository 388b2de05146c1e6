/*
 * Shows chat messages in a RecyclerView, using a received or sent row layout for each message
 * based on its type field. getItemViewType passes that type to onCreateViewHolder, which inflates
 * the matching layout. onBindViewHolder then fills in the message text and a "sender - time" info
 * line. For received messages, three fixed disconnect texts and the "System" sender are replaced
 * by text looked up in App.hashMap, keyed by resource strings read through context1.
 */
package com.renrovel.anytimetelemedicine.view.patient.visit

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renrovel.anytimetelemedicine.App
import com.renrovel.anytimetelemedicine.R

/**
 * context1 must be non-null whenever a received message matches one of the disconnect texts,
 * because those branches dereference it with !! outside any try.
 */
class ChatRecyclerAdapter(var chatDataset: ArrayList<MessagePojo>, var context1: Context?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    class ViewHolderSent(val view: View) : RecyclerView.ViewHolder(view) {
        var txtChat: TextView = view.findViewById(R.id.txtChatSend)
        var txtChatInfo: TextView = view.findViewById(R.id.txtChatSendInfo)
    }

    class ViewHolderReceived(val view: View) : RecyclerView.ViewHolder(view) {
        var txtChat: TextView = view.findViewById(R.id.txtChatReceive)
        var txtChatInfo: TextView =
            view.findViewById(R.id.txtChatReceiveInfo)
    }

    override fun getItemCount(): Int {
        return chatDataset.size
    }

    /**
     * The message type doubles as the view type: 0 means received and 1 means sent.
     */
    override fun getItemViewType(position: Int): Int {
        return chatDataset[position].type
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        // Any type other than 0 or 1 throws NullPointerException, so every message in chatDataset
        // must have type 0 or 1.
        when (viewType) {
            0 -> {
                val receivedChatView: View = LayoutInflater.from(parent.context)
                    .inflate(R.layout.chat_row_receive, parent, false)
                return ViewHolderReceived(receivedChatView)
            }
            1 -> {
                val sendChatView: View = LayoutInflater.from(parent.context)
                    .inflate(R.layout.chat_row_send, parent, false)
                return ViewHolderSent(sendChatView)
            }
            else -> throw NullPointerException()
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val chatObject = chatDataset[position]
        if (holder.itemViewType == 0) { //will check if its Received type Message then the itemviewType =  0 ;
            // The comparisons are exact. The first and third literals differ only in trailing dots
            // (three versus four), and each maps to its own resource key. If the key is absent
            // from App.hashMap, !! throws.
            if (chatObject.text == "The doctor has disconnected the call. Redirecting...") {
                val hashMap: HashMap<String, String> = App.hashMap
                (holder as ViewHolderReceived).txtChat.text =
                    hashMap[context1!!.resources.getString(R.string.doctorDisconnected)]!!
            } else if (chatObject.text == "Front Desk has disconnected the call. Redirecting....") {
                (holder as ViewHolderReceived).txtChat.text =
                    App.hashMap[context1!!.resources.getString(R.string.frontDeskDisconnected)]!!
            } else if (chatObject.text == "The doctor has disconnected the call. Redirecting....") {
                (holder as ViewHolderReceived).txtChat.text =
                    App.hashMap[context1!!.resources.getString(R.string.doctorDisconnected1)]!!
            } else {
                (holder as ViewHolderReceived).txtChat.text = chatObject.text
            }
            // When uuid is null, the info line is not written at all.
            if (chatObject.uuid != null) {
                if (chatObject.uuid == "System") {
                    // The catch handles both a missing map key and a null context1, falling back
                    // to the literal label. For example, time "10:05" gives "System - 10:05".
                    try {
                        holder.txtChatInfo.text =
                            App.hashMap[context1!!.resources.getString(R.string.system)]!! + " - " + chatObject.time
                    } catch (ex: Exception) {
                        holder.txtChatInfo.text =
                            "System" + " - " + chatObject.time
                    }

                } else {
                    // For example, uuid "abc" and time "10:05" give "abc - 10:05".
                    holder.txtChatInfo.text =
                        chatObject.uuid + " - " + chatObject.time
                }
            }
        } else {
            (holder as ViewHolderSent).txtChat.text = chatObject.text
            holder.txtChatInfo.text =
                chatObject.uuid + " - " + chatObject.time
        }


    }
}
