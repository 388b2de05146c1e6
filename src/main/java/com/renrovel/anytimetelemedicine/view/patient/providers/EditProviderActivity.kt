/*
 * Shows one provider's details, taken from the serialized ProviderDisplayModel passed under
 * EXTRA_PROVIDER, and lets the user call that provider. onCreate does all the work in one pass. It
 * logs the screen to Firebase Analytics and fills the logo, opening hours, phone and clinician
 * views. It then replaces label texts from App.hashMap when that map exists. The button only
 * closes the screen, and getResourceId finds the per-day text views by their names.
 */
package com.renrovel.anytimetelemedicine.view.patient.providers

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.renrovel.anytimetelemedicine.App
import com.renrovel.anytimetelemedicine.R
import com.renrovel.anytimetelemedicine.repository.model.ProviderDisplayModel
import com.renrovel.anytimetelemedicine.view.patient.toFormattedPhoneNumber
import com.google.firebase.analytics.FirebaseAnalytics

class EditProviderActivity : AppCompatActivity() {

    companion object {
        /**
         * Intent extra key whose value must be a ProviderDisplayModel, or the cast in onCreate
         * throws.
         */
        const val EXTRA_PROVIDER = "EXTRA_PROVIDER"
    }

    private lateinit var firebaseAnalytics: FirebaseAnalytics
    /**
     * Replaced by the intent's provider in onCreate, and the phone click listener reads the number
     * from this field.
     */
    var provider:ProviderDisplayModel = ProviderDisplayModel()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_provider)
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        firebaseAnalytics.setCurrentScreen(this,EditProviderActivity::class.java.name,null)
        // Without the extra, no view is filled and no click listener is set.
        if(this.intent.hasExtra(EXTRA_PROVIDER)) {
            // This local shadows the field, and the cast below smart-casts it, so the later
            // provider reads in onCreate use the local.
            var provider = this.intent.getSerializableExtra(EXTRA_PROVIDER)
            this.provider = (provider as ProviderDisplayModel)
            var providerLogo = findViewById<ImageView>(R.id.imgProviderLogo)
            val btnEditProvider = findViewById<Button>(R.id.btnEditProvider)
            btnEditProvider.setOnClickListener {
                this.finish()
            }

            // logoFileData holds Base64 text, and decodeByteArray returns null when the bytes are
            // not a decodable image.
            var imageAsBytes = Base64.decode(provider.practiceProfile.logoFileData, Base64.DEFAULT)
            providerLogo.setImageBitmap(BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.size))
            var layHours = findViewById<LinearLayout>(R.id.layHours)
            // By-appointment providers get no hours section at all, so the day views are never
            // touched.
            if(provider.byAppointmentOnly)
                layHours.visibility = View.GONE
            else {
                // Day views are named txtDay1, txtDay2, ... and looked up by name
                var index = 0
                for (day in provider.hoursOfOperation) {
                    index++
                    var textHours = findViewById<TextView>(getResourceId("txtDay" + index, "id", packageName))
                    textHours.text = day
                }
            }
            var txtProviderContactNumber = findViewById<TextView>(R.id.txtProviderContactNumber)
            txtProviderContactNumber.text = provider.providerPhone.toFormattedPhoneNumber()
            txtProviderContactNumber.tag = provider.providerPhone
            txtProviderContactNumber.setOnClickListener {
                val callIntent = Intent(Intent.ACTION_CALL)
                callIntent.data = Uri.parse("tel:${this.provider.providerPhone}")
                // If CALL_PHONE is not granted, this tap only asks for it with request code 1 and
                // places no call.
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    startActivity(callIntent)
                } else {
                    requestPermissions(arrayOf(Manifest.permission.CALL_PHONE) ,1)
                }
            }
            // A null or empty clinician name hides the whole clinician row instead of leaving its
            // text blank.
            if(provider.clinicianName != null && provider.clinicianName != "")
                findViewById<TextView>(R.id.txtClinicianName).text = provider.clinicianName
            else
                findViewById<LinearLayout>(R.id.layClinician).visibility = View.GONE

            // Each label is looked up in the map by the current value of its string resource, and
            // the button gets the text stored for the cancel string.
            if(App.hashMap != null) {
                findViewById<TextView>(R.id.lblHours).text = App.hashMap?.get(resources.getString(R.string.spanishhours)).toString()
                findViewById<TextView>(R.id.lblContact).text = App.hashMap?.get(resources.getString(R.string.spanishcontact)).toString()
                findViewById<TextView>(R.id.lblClinician).text = App.hashMap?.get(resources.getString(R.string.spanishclinician)).toString()
                findViewById<Button>(R.id.btnEditProvider).text = App.hashMap?.get(resources.getString(R.string.cancel)).toString()
            }
        }
    }

    /**
     * Turns a resource name into an id. getIdentifier returns 0 when no such resource exists, and
     * -1 comes back only if the lookup throws.
     */
    fun getResourceId(pVariableName: String, pResourcename: String, pPackageName: String): Int {
        try {
            return resources.getIdentifier(pVariableName, pResourcename, pPackageName)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            return -1
        }
    }
}
