/*
 * Binds a fixed list of ProviderDisplayModel items to fragment_provider rows, one row per item.
 * Each row shows the name, the formatted phone, the practice code and a Base64-decoded logo. Its
 * edit, remove and phone views do not act themselves. They post EventEditProvider,
 * EventRemoveProvider and EventMakePhoneCall on the default EventBus for a subscriber to handle.
 * Button and label texts are looked up in App.hashMap, keyed by string resource values.
 */
package com.renrovel.anytimetelemedicine.view.patient.providers.adapter

import android.content.Context
import android.graphics.BitmapFactory
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renrovel.anytimetelemedicine.App
import com.renrovel.anytimetelemedicine.R
import com.renrovel.anytimetelemedicine.repository.model.ProviderDisplayModel
import com.renrovel.anytimetelemedicine.view.patient.toFormattedPhoneNumber
import org.greenrobot.eventbus.EventBus

class ProviderRecyclerViewAdapter(private val mContext:Context,
    private val mValues: List<ProviderDisplayModel>
) : RecyclerView.Adapter<ProviderRecyclerViewAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        // attachToRoot is false because RecyclerView adds the row to the list itself.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.fragment_provider, parent, false)
        return ViewHolder(view)
    }

    /**
     * Runs again whenever a holder is reused, so every text, tag and listener is reset here for
     * the new position.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        var provider = mValues[position]
        holder.txtProvider.text = provider.providerName.toString()
        holder.txtProviderContactNumber.text = provider.providerPhone.toFormattedPhoneNumber().toString()
        // The label comes from App.hashMap, followed by ": " and the code, so a code of 42 reads
        // "<label>: 42".
        holder.txtProviderPracticeCode.text = App.hashMap!!.get(mContext.resources.getString (R.string.practiceCode)).toString() + ": " + provider.practiceCode

        // The logo is decoded again on every bind, because no bitmap is kept between binds.
        var imageAsBytes = Base64.decode(provider.practiceProfile.logoFileData, Base64.DEFAULT)
        var provideLogo = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.size)
        holder.providerLogo.setImageBitmap(provideLogo)
        // The tag holds the item bound now, so a tap posts this row's current provider rather than
        // one from an earlier bind.
        holder.bEditProvider.tag = provider
        holder.bEditProvider.setOnClickListener{
            EventBus.getDefault().post(EventEditProvider(it.tag as ProviderDisplayModel))
        }
        holder.bRemoveProvider.tag = provider
        holder.bRemoveProvider.setOnClickListener{
            EventBus.getDefault().post(EventRemoveProvider(it.tag as ProviderDisplayModel))
        }
        // The event carries the raw phone string, not the formatted text shown in the row.
        holder.txtProviderContactNumber.tag = provider.providerPhone
        holder.txtProviderContactNumber.setOnClickListener{
            EventBus.getDefault().post(EventMakePhoneCall(it.tag as String))
        }
        if(App.hashMap!= null){
            // The edit label is upper-cased, while the remove label is used as stored.
            holder.bEditProvider.text = App.hashMap?.get(mContext.resources.getString(R.string.edit)).toString().toUpperCase()
            holder.bRemoveProvider.text = App.hashMap?.get(mContext.resources.getString(R.string.remove))

        }

    }


    override fun getItemCount(): Int = mValues.size

    /**
     * Finds each row's views once, when the holder is created, so binding needs no findViewById
     * calls.
     */
    inner class ViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {
        val txtProvider: TextView = mView.findViewById(R.id.txtProvider)
        val txtProviderContactNumber: TextView = mView.findViewById(R.id.txtProviderContactNumber)
        val txtProviderPracticeCode: TextView = mView.findViewById(R.id.txtProviderPracticeCode)
        val providerLogo: ImageView = mView.findViewById(R.id.imgProviderLogo)
        val bEditProvider: Button = mView.findViewById(R.id.editProviderButton)
        val bRemoveProvider: Button = mView.findViewById(R.id.btnRemoveProvider)


    }

}
