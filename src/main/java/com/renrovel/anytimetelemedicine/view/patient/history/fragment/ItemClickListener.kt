/*
 * Single-method callback that receives a list of files and a position within that list.
 */
package com.renrovel.anytimetelemedicine.view.patient.history.fragment

import com.renrovel.anytimetelemedicine.repository.model.File

interface ItemClickListener {
    fun onItemClick(
            mSliderItems: List<File>,
            position: Int
    )
}
