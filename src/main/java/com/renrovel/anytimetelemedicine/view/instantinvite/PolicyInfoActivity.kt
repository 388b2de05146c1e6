/*
 * Shows a practice's policy text in a WebView for the patient to read. onCreate inflates the
 * layout, binds the views, reads the PatientVerificationData extra and starts the request.
 * getConsentInfo sends that value to getPolicyInfoByPracticeId and loads the returned HTML into
 * the page. The subscription is held in the activity's CompositeDisposable, and tapping the close
 * icon finishes the activity.
 */
package com.renrovel.anytimetelemedicine.view.instantinvite

import android.os.Bundle
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider

import com.renrovel.anytimetelemedicine.App
import com.renrovel.anytimetelemedicine.R
import com.renrovel.anytimetelemedicine.viewmodel.ChatAndVisitViewModel
import com.renrovel.anytimetelemedicine.viewmodel.SymptomsViewModel
import com.google.gson.Gson

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class PolicyInfoActivity : AppCompatActivity() {

    private val symptomsViewModel: SymptomsViewModel = App.injectSymptomsViewModel()
    private var disposable: CompositeDisposable = CompositeDisposable()
    private var patientVerification: String = ""
    private lateinit var ivClose: ImageView

    private var gson: Gson = Gson()
    private lateinit var chatAndVisitViewModel: ChatAndVisitViewModel

    private lateinit var indeterminateBar: ProgressBar
    private lateinit var llHeader: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.acivity_policy_info)

        // Must run before ivClose is used below, because reading an unassigned lateinit property
        // throws.
        findViews()

        chatAndVisitViewModel = ViewModelProvider(
            viewModelStore,
            App.injectChatAndVisitViewModelFactory()
        ).get(ChatAndVisitViewModel::class.java)
        // When the extra is absent, the null value's toString() gives the text "null", and that
        // text is what the request sends.
        patientVerification = intent?.extras?.get("PatientVerificationData").toString()

        ivClose.setOnClickListener {
            finish()
        }

        // Runs after patientVerification is assigned, so the request uses the value read from the
        // intent.
        getConsentInfo()
    }

    private fun getConsentInfo() {

        // The request runs on an IO thread, and its result is delivered on the main thread, where
        // the WebView can be updated.
        disposable.add(symptomsViewModel.getPolicyInfoByPracticeId(patientVerification.toString())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { it ->
                    val infoHtml = it.infoHtml
                    // When infoHtml is null, nothing is loaded and the WebView stays empty.
                    if (infoHtml != null) {
                        // The HTML is wrapped in a body element and passed to loadDataWithBaseURL with a
                        // UTF-8 encoding so that non-ASCII text is decoded correctly.
                        val webContent = "<body>" + infoHtml.trim() + "</body>"
                        findViewById<WebView>(R.id.wvConsentToTreat).loadDataWithBaseURL(
                            null,
                            webContent.trim(),
                            "text/html",
                            "utf-8",
                            null
                        )
                    }
                },
                {
                    // errors are ignored
                }))

    }

    /**
     * Binds the header, progress bar and close icon from the layout set in onCreate.
     */
    private fun findViews() {
        indeterminateBar = findViewById(R.id.indeterminateBar)
        llHeader = findViewById(R.id.llHeader)
        ivClose = findViewById(R.id.ivClose)
    }
}
