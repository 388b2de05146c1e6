/*
 * Full-screen image pager that pages through strings with FullScreenSliderAdapter. The list and
 * index are read from the arguments lazily, on first use in onActivityCreated, so they also work
 * when the system recreates the fragment from its saved arguments. onCreateView wires the close
 * button to pop the back stack. onActivityCreated runs after the view exists and fills the slider.
 */
package com.renrovel.anytimetelemedicine.view.patient.visit

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.renrovel.anytimetelemedicine.R
import com.smarteist.autoimageslider.SliderView

/**
 * Shows the images full screen, starting at the given index; the list and index travel in the
 * fragment's arguments.
 */
class ShowImageFragment : Fragment() {
    private var nextFrag: Fragment? = null
    companion object {
        fun newInstance(mSliderItems: ArrayList<String>, position: Int) = ShowImageFragment().apply {
            arguments = Bundle().apply { putStringArrayList("items", mSliderItems); putInt("position", position) }
        }
    }
    /**
     * Needs arguments set by newInstance: requireArguments throws if none are set, and the !!
     * throws if the "items" key is missing.
     */
    private val mSliderItems by lazy { requireArguments().getStringArrayList("items")!! }
    /**
     * Defaults to 0, the first page, when the "position" key is missing.
     */
    private val position by lazy { requireArguments().getInt("position") }
    private lateinit var ivClose: ImageView

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment

        val rootView = inflater.inflate(R.layout.fragment_show_image, container, false)
        ivClose = rootView.findViewById(R.id.ivClose)
        ivClose.setOnClickListener {
            // Closing only pops the top back stack entry, so the fragment must have been added
            // with addToBackStack for this to leave it.
            activity!!.supportFragmentManager.popBackStack()

        }
        return rootView
    }
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val adapter = FullScreenSliderAdapter(context!!, mSliderItems)
        // The adapter is set before the page is chosen, so the start position points at pages that
        // are already loaded.
        view!!.findViewById<SliderView>(R.id.imageSlider).setSliderAdapter(adapter)
        view!!.findViewById<SliderView>(R.id.imageSlider).setCurrentPagePosition(position)
    }

}
