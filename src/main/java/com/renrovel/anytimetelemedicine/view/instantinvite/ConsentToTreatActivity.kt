/*
 * Shows a practice's consent-to-treat text. onCreate inflates the layout, caches the views, builds
 * the chat and visit view model and reads the verification value passed in the intent. It then
 * starts an asynchronous fetch, and the HTML in the result is loaded into a WebView on the main
 * thread. The labels come from the shared App.hashMap translation map when it exists, and the
 * close icon finishes the activity.
 */
package com.renrovel.anytimetelemedicine.view.instantinvite

import android.os.Bundle
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.renrovel.anytimetelemedicine.App
import com.renrovel.anytimetelemedicine.R
import com.renrovel.anytimetelemedicine.viewmodel.ChatAndVisitViewModel
import com.google.gson.Gson
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class ConsentToTreatActivity : AppCompatActivity() {

    private lateinit var chatAndVisitViewModel: ChatAndVisitViewModel
    private lateinit var indeterminateBar: ProgressBar
    private lateinit var llHeader: LinearLayout
    private lateinit var ivClose: ImageView
    private lateinit var text1: TextView
    private lateinit var text2: TextView
    private lateinit var text3: TextView

    private var gson = Gson()
    private val symptomsViewModel = App.injectSymptomsViewModel()
    /**
     * Holds the consent fetch subscription that getConsentInfo adds.
     */
    private var disposable = CompositeDisposable()
    /**
     * Empty until onCreate assigns it, so getConsentInfo is called only after that assignment.
     */
    private var patientVerification = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_consent_to_treat)
        findViews()

        // chat and visit view model
        val factory = App.injectChatAndVisitViewModelFactory()
        chatAndVisitViewModel = ViewModelProvider(viewModelStore, factory)
                .get(ChatAndVisitViewModel::class.java)

        @Suppress("DEPRECATION")
        val patientVerificationData = intent?.extras?.get("PatientVerificationData")
        // A missing extra becomes the text "null", because Kotlin's toString on a null value
        // returns that text.
        patientVerification = patientVerificationData.toString()

        ivClose.setOnClickListener { finish() }
        getConsentInfo()

        // Each lookup key is the localized text of a string resource, and a key that is not in the
        // map leaves that label empty.
        if (App.hashMap != null) {
            text1.text = App.hashMap?.get(getResources().getString(R.string.consentToTreat))
            text2.text = App.hashMap?.get(getResources().getString(R.string.cancel))
            text3.text = App.hashMap?.get(getResources().getString(R.string.acceptContinue))
        }
    }

    private fun getConsentInfo() {
        // The request runs on the IO scheduler and the result arrives on the main thread, where
        // the WebView may be touched. The empty error handler leaves the screen unchanged.
        disposable.add(symptomsViewModel.getConsentInfoByPracticeId(patientVerification.toString())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { complianceinfo ->
                            if (complianceinfo.infoHtml != null) {
                                // A null infoHtml skips loading. Otherwise the trimmed HTML is
                                // wrapped in a body element.
                                var rawJsonString = "<body>" + complianceinfo.infoHtml.trim().toString() + "</body>"
                                rawJsonString = rawJsonString.trim().toString()

                                findViewById<WebView>(R.id.wvConsentToTreat)
                                        .loadDataWithBaseURL(null, rawJsonString.trim().toString(), "text/html", "utf-8", null)
                            }
                        },

                        {
                        }
                )
        )
    }

    /** Find the references of the views.  */
    private fun findViews() {
        // Must run after setContentView, because these lookups search the inflated layout.
        indeterminateBar = findViewById(R.id.indeterminateBar)
        llHeader = findViewById(R.id.llHeader)
        ivClose = findViewById(R.id.ivClose)

        text1 = findViewById(R.id.text1)
        // Each field refers to its own label view.
        text2 = findViewById(R.id.text2)
        text3 = findViewById(R.id.text3)
    }
}
