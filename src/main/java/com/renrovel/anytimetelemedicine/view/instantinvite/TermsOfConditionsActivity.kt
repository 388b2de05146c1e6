/*
 * Shows a terms-of-service page and an emergency warning in two WebViews and lets the user
 * continue only after ticking both agreement checkboxes. onCreate binds the views, disables the
 * checkboxes and the Continue button, reads the verification extra, then starts two RxJava
 * requests: terms of service and parent details. Both subscriptions go into one
 * CompositeDisposable, which onDestroy clears. The verification field must be set before
 * getTermsOfService runs, because that call passes it as the request argument. Labels and warning
 * text come from App.hashMap, which is looked up using string resource values as keys.
 */
package com.renrovel.anytimetelemedicine.view.instantinvite

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.renrovel.anytimetelemedicine.App
import com.renrovel.anytimetelemedicine.R
import com.renrovel.anytimetelemedicine.viewmodel.SymptomsViewModel
import com.renrovel.anytimetelemedicine.viewmodel.UserListViewModel
import com.google.gson.Gson

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class TermsOfConditionsActivity : AppCompatActivity() {
    private lateinit var btnContinue: Button
    private lateinit var cbEmergencyWarning: CheckBox
    private lateinit var cbTermsConditions: CheckBox
    /**
     * Both this field and cbTermsConditions are looked up with R.id.cbTermsOfConditions, so they
     * refer to the same checkbox; this one only receives the localized label.
     */
    private lateinit var cbTermsOfConditions: CheckBox
    private lateinit var ivClose: ImageView
    private lateinit var llHeader: LinearLayout
    private lateinit var progressBar: ProgressBar
    /**
     * Empty until onCreate reads the intent extra; afterwards it is the argument of the terms
     * request and the payload forwarded by continueToParentData.
     */
    private var patientVerification: String = ""
    /**
     * Holds every subscription this screen starts, so onDestroy can drop them in one call.
     */
    private val disposable = CompositeDisposable()
    private val symptomsViewModel: SymptomsViewModel = App.injectSymptomsViewModel()

    /**
     * Declared var because the parent-details success callback injects a fresh instance before
     * saving.
     */
    private var userListViewModel: UserListViewModel = App.injectUserListViewModel()

    private lateinit var text1:TextView
    private lateinit var text2:TextView

    private var gson = Gson()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_terms_of_conditions)

        progressBar=findViewById<ProgressBar>(R.id.indeterminateBar)

        text1=findViewById(R.id.text1)
        text2=findViewById(R.id.text2)
        cbTermsOfConditions=findViewById(R.id.cbTermsOfConditions)


        progressBar=findViewById(R.id.indeterminateBar)
        progressBar=findViewById(R.id.indeterminateBar)
        llHeader=findViewById(R.id.llHeader)
        ivClose=findViewById(R.id.ivClose)
        cbEmergencyWarning=findViewById(R.id.cbEmergencyWarning)
        cbTermsConditions=findViewById(R.id.cbTermsOfConditions)
        btnContinue=findViewById(R.id.btnContinue)

        // The checkboxes stay disabled until the terms request finishes, on either its success or
        // its error path, so the user cannot agree before the content has been handled.
        cbTermsConditions.isEnabled = false
        cbEmergencyWarning.isEnabled = false

        // Alpha 0.5 marks the button as disabled and 1 as enabled; both checkbox listeners keep
        // this pairing.
        btnContinue.isEnabled = false
        btnContinue.alpha = 0.5f

        ivClose.setOnClickListener {
            finish()
        }


        // If the extra is missing, get yields null and Kotlin's toString on null gives the text
        // "null". This line must run before getTermsOfService, which reads the field.
        patientVerification = intent?.extras?.get("PatientVerificationData").toString()

        getTermsOfService()

        // Continue becomes enabled only when both boxes are checked. For example, ticking this box
        // while terms is unchecked leaves the button disabled, and a later tick on terms enables
        // it. Unticking either box always disables it.
        cbEmergencyWarning.setOnCheckedChangeListener { _, isChecked->
            if(isChecked){
                if(cbTermsConditions.isChecked){
                    btnContinue.isEnabled = true
                    btnContinue.alpha = 1f
                }
            }else{
                btnContinue.isEnabled = false
                btnContinue.alpha = 0.5f
            }
        }

        // Mirrors the emergency listener so that the order in which the two boxes are ticked does
        // not matter.
        cbTermsConditions.setOnCheckedChangeListener { _, isChecked->
            if (isChecked){
                if(cbEmergencyWarning.isChecked){
                    btnContinue.isEnabled = true
                    btnContinue.alpha = 1f
                }
            }else{
                btnContinue.isEnabled = false
                btnContinue.alpha = 0.5f
            }
        }

        // Runs at the same time as the terms request; neither waits for the other.
        getUserPracticeProfile()


        // When the map exists, the layout's default texts are replaced. A key the map lacks yields
        // null, which setText shows as empty text.
        if(App.hashMap!=null){


                text1.text=App.hashMap.get(resources.getString(R.string.emergencyWarningHeaderLg))



            text2.text=App.hashMap.get(resources.getString(R.string.termsOfServiceHeaderLg))


                cbTermsOfConditions.text=App.hashMap.get(resources.getString(R.string.ivereadandagreeTermsofConditions))



            btnContinue.text= App.hashMap.get(resources.getString(R.string.continueNew))

        }

    }


    /**
     * Clearing disposes the live subscriptions, so their callbacks do not touch views after the
     * activity is destroyed.
     */
    override fun onDestroy() {
        disposable.clear()
        super.onDestroy()
    }

    /****Getting parent details and saving them */

    private fun getUserPracticeProfile() {

        // Work runs on the IO scheduler and results are delivered on the main thread. retry(2)
        // resubscribes up to twice, so the error dialog appears only after three failed attempts.
        disposable.add(userListViewModel.getUserParentDetails().subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .retry(2)
            .subscribe(
                {
                    userListViewModel = App.injectUserListViewModel()
                    userListViewModel.saveUserParent(it)
                },
                {
                    val alertDialog = AlertDialog.Builder(this)

                    // The !! operators throw if the localized map has no entry for the key, so
                    // every dialog string must be present.
                    alertDialog.setTitle(App.hashMap.get(resources.getString(R.string.info))!!)

                    alertDialog.setMessage(App.hashMap.get(resources.getString(R.string.somethingwentwrong))!!)

                    alertDialog
                        .setPositiveButton(
                            App.hashMap.get(resources.getString(R.string.okayNew))!!
                        ) { dialog, which ->
                            dialog.dismiss()
                        }
                        .create().show()

                }
            ))
    }


    /**
     * Checks both boxes again before navigating; if either one is unchecked, the same toast is
     * shown.
     */
    private fun continueToParentData() {

        if (cbTermsConditions.isChecked) {
            if (cbEmergencyWarning.isChecked) {


                val intent = Intent(this, ParentInformationActivity::class.java)
                // Gson serializes a String as a quoted JSON string, so the text abc is sent as
                // "abc" with the quotes included.
                intent.putExtra("PatientVerificationData", Gson().toJson(patientVerification))
                startActivity(intent)
                // finish removes this screen, so pressing back on the next screen does not return
                // here.
                finish()
            } else {
                Toast.makeText(
                    this,
                    App.hashMap.get(resources.getString(R.string.pleaseAgreeandcontinue)),
                    Toast.LENGTH_SHORT
                ).show()
            }

        } else {

            Toast.makeText(
                this,
                App.hashMap.get(resources.getString(R.string.pleaseAgreeandcontinue)),
                Toast.LENGTH_SHORT
            ).show()

        }

    }

    /**
     * Shows the progress bar and fetches the practice's terms. On success the returned HTML goes
     * into the terms WebView; on error a bundled string is used instead. Both paths then build the
     * same emergency warning and enable the checkboxes.
     */
    private fun getTermsOfService() {

        progressBar.visibility = View.VISIBLE
        disposable.add(
                symptomsViewModel.getTermsOfServiceByPracticeId(patientVerification.toString()).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ compilance ->
                            progressBar.visibility = View.GONE


                            // A null infoHtml leaves the terms WebView unchanged while the rest of
                            // the success path still runs.
                            if (compilance.infoHtml != null) {
                                findViewById<WebView>(R.id.wvTermsConditions).loadDataWithBaseURL(null, compilance.infoHtml.trim(), "text/html", "utf-8", null)
                            }

                            // The warning is made of a red header paragraph, an examples
                            // paragraph, an eleven-item list, a line break and a footer paragraph.
                            // All of the text comes from App.hashMap, and a missing key is
                            // concatenated as the text "null".
                            var html: String = ""

                           html = html + "  <![CDATA[\n" +
                                    "<div style=\"font-family:'Roboto',HelveticaNeue; font-size:17;\">\n" +
                                    "<p style=\"font-family:'Roboto',HelveticaNeue;font-size:17;color:red;\">" +
                                   App.hashMap.get(resources.getString(R.string.warningHeaderText)) +
                                    "</p>\n\n"


                           html = html + "<p>" + App.hashMap.get(resources.getString(R.string.warningExamples)) + "</p>\n\n"


                           html = html + "<ul>\n\n"

                           html=html +  "\t<li>" + App.hashMap.get(resources.getString(R.string.seizure)) + "</li>\n\n"

                           html=html+  "\t<li>" + App.hashMap.get(resources.getString(R.string.noResponse)) + "</li>\n\n"

                           html=html+  "\t<li>" + App.hashMap.get(resources.getString(R.string.notSpeaking)) + "</li>\n\n"
                           html=html+  "\t<li>" + App.hashMap.get(resources.getString(R.string.weakLethargic)) + "</li>\n\n"

                           html=html+  "\t<li>" + App.hashMap.get(resources.getString(R.string.difficultyBreathing)) + "</li>\n\n"

                           html=html+  "\t<li>" + App.hashMap.get(resources.getString(R.string.notBreathing)) + "</li>\n\n"

                           html=html+  "\t<li>" + App.hashMap.get(resources.getString(R.string.turningBlue)) + "</li>\n\n"

                           html=html+  "\t<li>" + App.hashMap.get(resources.getString(R.string.chestPain)) + "</li>\n\n"

                           html=html+  "\t<li>" + App.hashMap.get(resources.getString(R.string.bleeding)) + "</li>\n\n"

                           html=html+  "\t<li>" + App.hashMap.get(resources.getString(R.string.suicidal)) + "</li>\n\n"

                           html=html+  "\t<li>" + App.hashMap.get(resources.getString(R.string.vomiting)) + "</li>\n\n"

                           html=html+  "</ul>\n\n"

                           html=html+  "<br/>\n\n"

                           html=html+  "<p>" + App.hashMap.get(resources.getString(R.string.warningFooterText)) + "</p>\n" +
                                    "</div>\n"


                            // Trimming removes the leading spaces before the CDATA marker and the
                            // trailing newline after the closing div.
                            html = "" + html
                            html = html.trim()
                            // The charset is given inside the MIME type so that non-ASCII
                            // localized text is decoded as UTF-8.
                            findViewById<WebView>(R.id.wvEmergencyWarning).loadData(html.trim(), "text/html; charset=utf-8", "utf-8")
                            // The checkboxes become usable only now; their listeners then decide
                            // whether Continue is enabled.
                            cbTermsConditions.isEnabled = true
                            cbEmergencyWarning.isEnabled = true
                        }, {

                            // Error path: hides the progress bar and shows the terms text bundled
                            // as a string resource, since no server HTML is available.
                            progressBar.visibility = View.GONE

                            findViewById<WebView>(R.id.wvTermsConditions).loadData(getString(R.string.term_of_service),
                                    "text/html; charset=utf-8", "utf-8")

                            // This repeats the success path's warning markup exactly, so any
                            // change to the warning has to be made in both blocks.
                            var html: String = ""

                            html = html + "  <![CDATA[\n" +
                                    "<div style=\"font-family:'Roboto',HelveticaNeue; font-size:17;\">\n" +
                                    "<p style=\"font-family:'Roboto',HelveticaNeue;font-size:17;color:red;\">" +
                                    App.hashMap.get(resources.getString(R.string.warningHeaderText)) +
                                    "</p>\n\n"


                            html = html + "<p>" + App.hashMap.get(resources.getString(R.string.warningExamples)) + "</p>\n\n"


                            html = html + "<ul>\n\n"

                            html=html +  "\t<li>" + App.hashMap.get(resources.getString(R.string.seizure)) + "</li>\n\n"

                            html=html+  "\t<li>" + App.hashMap.get(resources.getString(R.string.noResponse)) + "</li>\n\n"

                            html=html+  "\t<li>" + App.hashMap.get(resources.getString(R.string.notSpeaking)) + "</li>\n\n"
                            html=html+  "\t<li>" + App.hashMap.get(resources.getString(R.string.weakLethargic)) + "</li>\n\n"

                            html=html+  "\t<li>" + App.hashMap.get(resources.getString(R.string.difficultyBreathing)) + "</li>\n\n"

                            html=html+  "\t<li>" + App.hashMap.get(resources.getString(R.string.notBreathing)) + "</li>\n\n"

                            html=html+  "\t<li>" + App.hashMap.get(resources.getString(R.string.turningBlue)) + "</li>\n\n"

                            html=html+  "\t<li>" + App.hashMap.get(resources.getString(R.string.chestPain)) + "</li>\n\n"

                            html=html+  "\t<li>" + App.hashMap.get(resources.getString(R.string.bleeding)) + "</li>\n\n"

                            html=html+  "\t<li>" + App.hashMap.get(resources.getString(R.string.suicidal)) + "</li>\n\n"

                            html=html+  "\t<li>" + App.hashMap.get(resources.getString(R.string.vomiting)) + "</li>\n\n"

                            html=html+  "</ul>\n\n"

                            html=html+  "<br/>\n\n"

                            html=html+  "<p>" + App.hashMap.get(resources.getString(R.string.warningFooterText)) + "</p>\n" +
                                    "</div>\n"


                            html = "" + html
                            html = html.trim()
                            findViewById<WebView>(R.id.wvEmergencyWarning).loadData(html.trim(), "text/html; charset=utf-8", "utf-8")
                            // The checkboxes are enabled on failure too, so the user can still
                            // agree using the fallback terms.
                            cbTermsConditions.isEnabled = true
                            cbEmergencyWarning.isEnabled = true

                        }))

    }
}
