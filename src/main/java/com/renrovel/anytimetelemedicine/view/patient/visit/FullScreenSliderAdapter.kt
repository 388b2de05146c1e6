/*
 * Feeds a full-screen image slider: each string in mSliderItems is parsed as a Uri and loaded by
 * Picasso into the row's ZoomageView, and getCount reports the list size as the number of pages.
 */
package com.renrovel.anytimetelemedicine.view.patient.visit

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.renrovel.anytimetelemedicine.R
import com.smarteist.autoimageslider.SliderViewAdapter
import com.squareup.picasso.Picasso

import java.util.ArrayList

class FullScreenSliderAdapter(
    val context: Context,
    private val mSliderItems: ArrayList<String>
) :
    SliderViewAdapter<FullScreenSliderAdapter.SliderAdapterVH>() {

    override fun onCreateViewHolder(parent: ViewGroup): SliderAdapterVH {
        val inflate: View =
            LayoutInflater.from(parent.context).inflate(R.layout.full_screen_image_slider_layout_item, null)
        return SliderAdapterVH(inflate)
    }

    override fun onBindViewHolder(viewHolder: SliderAdapterVH, position: Int) {
        // fit scales the image to the view's measured size, and centerInside keeps the whole image
        // visible without cropping.
        Picasso.get()
            .load(Uri.parse(mSliderItems[position])).fit().centerInside()
            .into(viewHolder.sliderImage)
    }

    override fun getCount(): Int {
        return mSliderItems.size
    }

    inner class SliderAdapterVH(itemView: View) :
        ViewHolder(itemView) {
        /**
         * Looked up once per holder in init, so binding only has to load an image into it.
         */
        var sliderImage: ZoomageView

        init {
            sliderImage = itemView.findViewById(R.id.slider_image)
        }
    }

}
