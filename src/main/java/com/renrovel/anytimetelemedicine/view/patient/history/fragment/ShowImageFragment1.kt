/*
 * Shows files full screen in a slider. newInstance packs the file list and the start index into
 * the fragment's arguments. onCreateView inflates the layout and makes the close button pop the
 * back stack. onActivityCreated then reads the arguments lazily, builds the slider adapter from
 * them and moves the slider to the start index.
 */
package com.renrovel.anytimetelemedicine.view.patient.history.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.renrovel.anytimetelemedicine.R
import com.renrovel.anytimetelemedicine.repository.model.File
import com.renrovel.anytimetelemedicine.view.patient.history.adapter.FullScreenSliderAdapter1
import com.smarteist.autoimageslider.SliderView

/**
 * Full-screen slider over the given files, opened at the given index; both travel in the
 * fragment's arguments, so they are restored if the system recreates the fragment.
 */
class ShowImageFragment1 : Fragment() {

    /**
     * The cast is unchecked, and requireArguments throws IllegalStateException if the fragment was
     * created without arguments rather than through newInstance.
     */
    @Suppress("UNCHECKED_CAST")
    private val mSliderItems by lazy { requireArguments().getSerializable("items") as List<File> }
    private val position by lazy { requireArguments().getInt("position") }

    private lateinit var ivClose: ImageView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_show_image, container, false)
        ivClose = view.findViewById(R.id.ivClose)
        ivClose.setOnClickListener {
            requireActivity().supportFragmentManager.popBackStack()
        }
        return view
    }

    @SuppressLint("ResourceType")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val adapter = FullScreenSliderAdapter1(requireContext(), mSliderItems)
        requireView().findViewById<SliderView>(R.id.imageSlider).setSliderAdapter(adapter)
        // The position is set after the adapter is attached, so the slider has pages to move to;
        // for example, position 2 with three files opens on the last one.
        requireView().findViewById<SliderView>(R.id.imageSlider).currentPagePosition = position
    }

    companion object {
        fun newInstance(
                mSliderItems: List<File>,
                position: Int
        ): ShowImageFragment1 = ShowImageFragment1().apply {
            // The list is copied into an ArrayList because putSerializable needs a Serializable
            // value, and each File must itself be serializable when the bundle is saved.
            arguments = Bundle().apply { putSerializable("items", ArrayList(mSliderItems)); putInt("position", position) }
        }
    }

}
