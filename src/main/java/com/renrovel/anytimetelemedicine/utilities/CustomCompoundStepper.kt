package com.renrovel.anytimetelemedicine.utilities

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import com.renrovel.anytimetelemedicine.R

/**
 * Five step images are expected; currentActiveStep must stay between 0 and 4, or the image lookup
 * throws.
 */
class CustomCompoundStepper @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {
    var currentActiveStep = 0
        set(value) {
            field = value
            setupSteps()
        }

    var imageViews = mutableListOf<ImageView>()

    init {
        inflate(context, R.layout.registration_stepper, this)
        setupSteps()
    }

    /**
     * Every call appends the five views again, so the list grows by five each time; indexes 0 to 4
     * still point at the same views.
     */
    fun setupSteps() {
        imageViews.add(findViewById(R.id.firstImage))
        imageViews.add(findViewById(R.id.secondImage))
        imageViews.add(findViewById(R.id.thirdImage))
        imageViews.add(findViewById(R.id.fourthImage))
        imageViews.add(findViewById(R.id.fithStepImage))

        // The image of the current step is set as active
        imageViews[currentActiveStep].setImageResource(R.drawable.icon_stepper_active)

        // Every image before the current active one, down to the first image, is set as complete
        for (index in currentActiveStep - 1 downTo 0) {
            imageViews[index].setImageResource(R.drawable.icon_stepper_complete)
        }
    }
}
