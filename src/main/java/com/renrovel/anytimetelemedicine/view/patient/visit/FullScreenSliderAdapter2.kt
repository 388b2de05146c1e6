/*
 * Feeds an image slider. Each string in the list is parsed as a Uri, and Picasso loads it into the
 * page's zoomable image view. The number of pages equals the list size.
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

class FullScreenSliderAdapter2(
    val context: Context,
    private val mSliderItems: ArrayList<String>
) : SliderViewAdapter<FullScreenSliderAdapter2.SliderAdapterVH>() {

    override fun onCreateViewHolder(parent: ViewGroup): SliderAdapterVH {
        val inflate: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.full_screen_image_slider_layout_item, null)
      return SliderAdapterVH(inflate)
    }

    override fun onBindViewHolder(viewHolder: SliderAdapterVH, position: Int) {
        // fit() waits until the view has been measured and then resizes the image to its bounds.
        // centerInside() keeps the aspect ratio, so the whole image shows without cropping.
        Picasso.get().load(Uri.parse(mSliderItems[position])).fit().centerInside().into(viewHolder.sliderImage)
    }

    override fun getCount(): Int {
        return mSliderItems.size
    }

    inner class SliderAdapterVH(itemView: View) : ViewHolder(itemView) {
        var sliderImage: ZoomageView = itemView.findViewById(R.id.slider_image)
    }
}
