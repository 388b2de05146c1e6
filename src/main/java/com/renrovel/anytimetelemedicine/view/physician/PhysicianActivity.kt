/*
 * Shows the physician layout and nothing else. No data is loaded and no listeners are attached
 * here.
 */
package com.renrovel.anytimetelemedicine.view.physician

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.renrovel.anytimetelemedicine.R

/**
 * Home screen for a clinician account (user type 2).
 */
class PhysicianActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_physician)
    }
}
