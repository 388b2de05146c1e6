/*
 * Feeds an image slider with pictures stored as Base64 text in each File's data field. Each page
 * inflates full_screen_image_slider_layout_item, and its ZoomageView gets the decoded bytes, which
 * Glide loads as a bitmap, fits to center and caches on disk at all stages. The slider reads
 * getCount for the page total, then binds pages by position.
 */
package com.renrovel.anytimetelemedicine.view.patient.history.adapter

import android.content.Context
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.renrovel.anytimetelemedicine.R
import com.renrovel.anytimetelemedicine.repository.model.File
import com.renrovel.anytimetelemedicine.view.patient.visit.ZoomageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.smarteist.autoimageslider.SliderViewAdapter


class FullScreenSliderAdapter1(val context: Context, private val mSliderItems: List<File>) :
    SliderViewAdapter<FullScreenSliderAdapter1.SliderAdapterVH>() {


    override fun onCreateViewHolder(parent: ViewGroup): SliderAdapterVH {
        val inflate: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.full_screen_image_slider_layout_item, null)

        return SliderAdapterVH(inflate)

    }


    override fun onBindViewHolder(viewHolder: SliderAdapterVH, position: Int) {

        val data = mSliderItems[position].data

        // Base64.decode throws IllegalArgumentException on malformed text, so one bad entry fails
        // the bind of its page.
        val imageAsBytes = Base64.decode(data, Base64.DEFAULT)

        Glide.with(context).asBitmap() // used for load bitmap in image view
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .load(imageAsBytes).fitCenter() // here image is fit to center of screen
                .into(viewHolder.sliderImage)



    }


    override fun getCount(): Int {

        return mSliderItems.size
    }



    inner class SliderAdapterVH(itemView: View) : ViewHolder(itemView) {

        var sliderImage: ZoomageView =
            itemView.findViewById(R.id.slider_image)



    }


}
