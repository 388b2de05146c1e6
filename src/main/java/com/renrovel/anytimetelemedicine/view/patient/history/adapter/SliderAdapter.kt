/*
 * Feeds an image slider from File records whose data holds Base64 text. Each image is decoded when
 * its page is bound, and Glide loads the raw bytes. A tap passes the whole list and the tapped
 * index to the supplied ItemClickListener.
 */
package com.renrovel.anytimetelemedicine.view.patient.history.adapter

import android.content.Context
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.renrovel.anytimetelemedicine.R
import com.renrovel.anytimetelemedicine.repository.model.File
import com.renrovel.anytimetelemedicine.view.patient.history.fragment.ItemClickListener
import com.bumptech.glide.Glide
import com.smarteist.autoimageslider.SliderViewAdapter

class SliderAdapter(val context: Context, private val mSliderItems: List<File>, private val listener: ItemClickListener) :
    SliderViewAdapter<SliderAdapter.SliderAdapterVH>() {




    override fun onCreateViewHolder(parent: ViewGroup): SliderAdapterVH {
        // With no parent given, the inflater ignores the layout_* attributes on the item layout's
        // root.
        val inflate: View = LayoutInflater.from(parent.context).inflate(R.layout.image_slider_layout_item, null)
        return SliderAdapterVH(inflate)
    }

    override fun onBindViewHolder(viewHolder: SliderAdapterVH, position: Int) {
        // Android's Base64.decode throws IllegalArgumentException on malformed input.
        var decodedString = Base64.decode(mSliderItems[position].data, Base64.DEFAULT);

        // Loads the decoded bytes as a bitmap, scaled with fitCenter to fit inside the view.
        Glide.with(context).asBitmap().load(decodedString).fitCenter().into(viewHolder.sliderImage)

        viewHolder.sliderImage.setOnClickListener {
            // Passes the full list along with the position, so the listener can show every image
            // starting from the one tapped.
            listener.onItemClick(mSliderItems, position)
        }
    }


    override fun getCount(): Int {
        return mSliderItems.size
    }

    inner class SliderAdapterVH(itemView: View) : SliderViewAdapter.ViewHolder(itemView) {

        var sliderImage: ImageView = itemView.findViewById(R.id.slider_image)

    }

}
