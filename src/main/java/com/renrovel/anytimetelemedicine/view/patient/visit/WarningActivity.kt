/*
 * Shows one full-screen document in a WebView and then decides where the patient goes next. The
 * document is an emergency warning, terms of service, consent to treat or a privacy policy.
 * onCreate reads the intent extras to pick a mode: warning mode shows at once, terms mode fetches
 * only the terms, and otherwise it loads consent, then privacy policy, then terms for the visit's
 * practice, one request after another. initActivity runs once after loading, picks a show method
 * and wires the switch, Continue and close listeners. Each show method sets exactly one of four
 * mode flags, which the Continue handler reads to record acceptance and move on. All requests live
 * in one CompositeDisposable that is disposed in onDestroy.
 */
package com.renrovel.anytimetelemedicine.view.patient.visit

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.renrovel.anytimetelemedicine.App
import com.renrovel.anytimetelemedicine.R
import com.renrovel.anytimetelemedicine.repository.model.PracticeCompliance
import com.renrovel.anytimetelemedicine.repository.model.Visit
import com.renrovel.anytimetelemedicine.util.custom_ui.OpenSansTextView
import com.renrovel.anytimetelemedicine.viewmodel.SymptomsViewModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class WarningActivity : AppCompatActivity() {

    /**
     * Read from the "VISIT" extra only in consent/policy mode, and handed on to SymptomsActivity.
     */
    private var visit: Visit? = null

    private val symptomsViewModel: SymptomsViewModel = App.injectSymptomsViewModel()

    private val disposable = CompositeDisposable()

    /**
     * Only replaced when a visit is read, so terms-of-service mode fetches terms with this initial
     * "1".
     */
    private var practiceId: String = "1"
    /**
     * Patient id and name are only forwarded to SelectStateActivity from warning mode.
     */
    private var patientId: Int = 0
    private var patientName = ""

    private lateinit var bContinue: Button
    private lateinit var mainContentView: View

    /**
     * Created in findViews on the main thread, so its delayed posts run on the UI thread.
     */
    lateinit var handler: Handler
    /**
     * Filled by the chained requests in onCreate and getTermsOfService; the show methods and the
     * Continue handler read them afterwards.
     */
    private var consentToTreatInfo: PracticeCompliance? = null
    private var privacyPolicyInfo: PracticeCompliance? = null
    private var termsOfServiceInfo: PracticeCompliance? = null

    /**
     * Guards initActivity so listeners are wired and a screen is chosen only once.
     */
    private var initialized = false

    /**
     * Mode flags: each show method sets one to true and the rest to false, and the Continue
     * handler branches on whichever is true.
     */
    private var isWarning = false
    private var isTOSWarning = false
    private var isConsentToTreat = false
    private var isPrivacyPolicy = false

    private lateinit var scrollAndAgree: TextView
    private lateinit var readAgree: TextView
    private lateinit var warningAgreeSwitchLinearLayout: LinearLayout
    private lateinit var warningScrollView: ScrollView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_warning)

        findViews()
        // Hidden until a show method has filled the title and WebView.
        mainContentView.visibility = View.GONE

        // A missing extra or one of another type falls back to false.
        isWarning = intent?.extras?.get("isWarning").let { it as? Boolean } ?: false
        isTOSWarning = intent.getBooleanExtra(IS_TOS, false)

        // A missing or non-Int "id" gives 0, and a missing name gives an empty string.
        patientId = intent?.extras?.get("id").let { it as? Int } ?: 0
        patientName = intent?.extras?.get("name").let { it as? String } ?: ""

        // The warning is built from local strings, so no request is needed before showing it.
        if (isWarning) {
            initActivity()
            return
        }

        // Terms mode hides the agree row and Continue, so the close icon is the only way out.
        if (isTOSWarning) { // TOS
            bContinue.isEnabled = true
            bContinue.alpha = 1.0f
            warningAgreeSwitchLinearLayout.visibility = View.GONE
            bContinue.visibility = View.GONE
            getTermsOfService()
            return
        }

        intent?.extras?.getSerializable("VISIT")?.let { visit = it as Visit }

        // Requires the VISIT extra with a practice id; all three documents are fetched for this
        // practice.
        practiceId = visit?.practiceId!!.toString()

        // get consent to treat info.
        disposable.add(symptomsViewModel.getConsentInfoByPracticeId(practiceId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // The policy request starts only after consent arrives, and terms only after
                    // policy, so initActivity sees all three. Any failure ends the screen through
                    // onLoadFailed.
                    consentToTreatInfo = it

                    // get privacy policy info.
                    disposable.add(symptomsViewModel.getPolicyInfoByPracticeId(practiceId)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({
                                privacyPolicyInfo = it
                                getTermsOfService()

                            }, { onLoadFailed() }))
                }, { onLoadFailed() }))

        // Labels come from App.hashMap keyed by the resource string; when the map is null the
        // layout's own text stays.
        App.hashMap?.let {

            bContinue.text = it[resources.getString(R.string.continueNew)]
            scrollAndAgree.text = it[resources.getString(R.string.scrollToAgree)]
            readAgree.text = it[resources.getString(R.string.iHaveReadAndAgree)]

            bContinue.text = it[resources.getString(R.string.continueNew)]

        }
    }

    private fun findViews() {
        handler = Handler()
        mainContentView = findViewById(R.id.warningDialogMainView)
        bContinue = findViewById(R.id.bContinue)
        warningScrollView = findViewById(R.id.warningScrollView)
        scrollAndAgree = findViewById(R.id.scrollAndAgree)
        readAgree = findViewById(R.id.readAgree)
        warningAgreeSwitchLinearLayout = findViewById(R.id.warningAgreeSwitchLinearLayout)
    }

    /**
     * Last step of every loading path except warning mode; on success it hands off to
     * initActivity.
     */
    private fun getTermsOfService() {

        disposable.add(symptomsViewModel.getTermsOfServiceByPracticeId(practiceId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    termsOfServiceInfo = it

                    // Runs initActivity on the main thread after 500 ms.
                    handler.postDelayed({
                        initActivity()
                    }, 500)

                }, { onLoadFailed() }))

    }

    /**
     * The toast appears only if the map holds the localized text, but the activity always
     * finishes.
     */
    private fun onLoadFailed() {
        App.hashMap?.get(resources.getString(R.string.somethingwentwrong))?.let {
            Toast.makeText(this, it, Toast.LENGTH_LONG).show()
        }
        finish()
    }

    private fun initActivity() {

        if (initialized) return
        initialized = true

        // With neither flag set, this shows the consent or privacy screen when required, and
        // otherwise goes straight to SymptomsActivity.
        when {
            // Flags win over fetched data, and consent wins when both consent and policy have show
            // set; the policy screen then follows from the Continue handler.
            isTOSWarning -> showWarningTos()
            isWarning -> showWarning()
            consentToTreatInfo?.show == true -> showConsent()
            privacyPolicyInfo?.show == true -> showPolicy()
            else -> startNextActivity()
        }

        // showWarningTos disabled Continue, so this re-enables it and hides both it and the switch
        // row again for terms mode.
        if (isTOSWarning) { // TOS
            bContinue.isEnabled = true
            bContinue.alpha = 1.0f
            warningAgreeSwitchLinearLayout.visibility = View.GONE
            bContinue.visibility = View.GONE
        }

        // Attached after the first show method ran, so the isChecked values set there do not fire
        // it. Later, showPolicy unchecking a checked switch does fire it and greys Continue.
        findViewById<Switch>(R.id.switchAgree).setOnCheckedChangeListener { _, isChecked ->

            if (isChecked) {
                bContinue.isEnabled = true
                bContinue.alpha = 1.0f
            } else {
                bContinue.isEnabled = false
                bContinue.alpha = 0.5f
            }

        }

        bContinue.setOnClickListener {

            // Disabled at once so a second tap cannot send a second acceptance while a request is
            // in flight.
            bContinue.isEnabled = false
            bContinue.alpha = 0.5f

            if (isTOSWarning) { // TOS
                this.finish()
            } else if (isWarning) { // Emergency Warning

                // Emergency warning acknowledged: go to state selection with the patient id and
                // name, and close this screen.
                val intent = Intent(this, SelectStateActivity::class.java)
                intent.run {
                    putExtra("id", patientId)
                    putExtra("name", patientName)
                }
                startActivity(intent)
                this.finish()

            } else if (isConsentToTreat) { // Consent

                // Records consent. After 500 ms it either turns this same activity into the policy
                // screen or moves on to SymptomsActivity.
                disposable.add(symptomsViewModel.consentInfoAccepted(true)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({

                            handler.postDelayed({

                                //Check if policy needs to be shown
                                if (privacyPolicyInfo?.show!!) {
                                    isPrivacyPolicy = true
                                    showPolicy()
                                } else
                                    startNextActivity()

                            }, 500)

                        }, {

                            // A failed acceptance shows a dialog and keeps the user on this
                            // screen.
                            val msg: String = App.hashMap?.get(resources.getString(R.string.somethingwentwrong))!!
                            showMessage(msg)
                        }))


            } else if (isPrivacyPolicy) { // Privacy Policy

                // Records policy acceptance, then after 500 ms continues to SymptomsActivity.
                disposable.add(symptomsViewModel.policyInfoAccepted(true)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({

                            handler.postDelayed({
                                startNextActivity()
                            }, 500)

                        }, {

                            val msg: String = App.hashMap?.get(resources.getString(R.string.somethingwentwrong))!!
                            showMessage(msg)
                        }))

            }

        }

        // Closing finishes the screen without recording any acceptance.
        findViewById<ImageView>(R.id.bClose).setOnClickListener {

            finish()

        }
    }

    /**
     * Title and button text come from App.hashMap.
     */
    private fun showMessage(msg: String) {

        AlertDialog.Builder(this)
                .setTitle(App.hashMap?.get(resources.getString(R.string.info))!!)
                .setMessage(msg)
                .setPositiveButton(App.hashMap?.get(resources.getString(R.string.okayNew))!!) { dialog, _ ->
                    dialog.dismiss()
                }
                .create()
                .show()

    }

    /**
     * Finishes so this screen is not left on the back stack under SymptomsActivity.
     */
    private fun startNextActivity() {

        startActivity(Intent(this, SymptomsActivity::class.java).apply {
            putExtra("VISIT", visit)
        })

        finish()

    }

    /**
     * Hidden as INVISIBLE, which keeps layout space, while the title and HTML are replaced, then
     * made visible. Continue starts disabled.
     */
    private fun showWarningTos() {

        mainContentView.visibility = View.INVISIBLE

        isTOSWarning = true
        isConsentToTreat = false
        isPrivacyPolicy = false
        isWarning = false

        bContinue.isEnabled = false
        bContinue.alpha = 0.5f

        findViewById<OpenSansTextView>(R.id.txtTitle).text = App.hashMap!!.get(resources.getString(R.string.termsOfServiceHeaderLg))

        // Loads the fetched terms HTML with no base URL, so relative links inside it do not
        // resolve.
        findViewById<WebView>(R.id.txtText).loadDataWithBaseURL(null, termsOfServiceInfo?.infoHtml?.trim()!!.toString(), "text/html", "utf-8", null)

        findViewById<Switch>(R.id.switchAgree).isChecked = false

        mainContentView.visibility = View.VISIBLE

    }

    /**
     * Shows the agree row and starts with Continue disabled and the switch unchecked, so the user
     * must agree before continuing.
     */
    private fun showConsent() {

        warningAgreeSwitchLinearLayout.visibility = View.VISIBLE

        mainContentView.visibility = View.INVISIBLE

        isConsentToTreat = true
        isTOSWarning = false
        isPrivacyPolicy = false
        isWarning = false

        bContinue.isEnabled = false
        bContinue.alpha = 0.5f

        findViewById<OpenSansTextView>(R.id.txtTitle).text = App.hashMap!!.get(resources.getString(R.string.consentToTreat))

        consentToTreatInfo?.let {
            setConsentToTreatData(it)
        }

        mainContentView.visibility = View.VISIBLE
    }

    /**
     * Also reached from the Continue handler after consent, so it has to reset all state the
     * consent screen left, including the switch.
     */
    private fun showPolicy() {

        warningAgreeSwitchLinearLayout.visibility = View.VISIBLE

        mainContentView.visibility = View.INVISIBLE

        isPrivacyPolicy = true
        isTOSWarning = false
        isConsentToTreat = false
        isWarning = false

        bContinue.isEnabled = false
        bContinue.alpha = 0.5f

        findViewById<OpenSansTextView>(R.id.txtTitle).text = App.hashMap!!.get(resources.getString(R.string.privacyPolicy))

        privacyPolicyInfo?.let {
            setPrivacyPolicyData(it)
        }

        mainContentView.visibility = View.VISIBLE
    }

    /**
     * The switch row is hidden and Continue enabled, because the warning only needs to be read,
     * not agreed to.
     */
    private fun showWarning() {

        warningAgreeSwitchLinearLayout.visibility = View.GONE

        mainContentView.visibility = View.INVISIBLE

        isConsentToTreat = false
        isTOSWarning = false
        isPrivacyPolicy = false
        isWarning = true

        bContinue.isEnabled = true
        bContinue.alpha = 1.0f

        findViewById<OpenSansTextView>(R.id.txtTitle).text = App.hashMap!!.get(resources.getString(R.string.warning))

        setWarningData()

        mainContentView.visibility = View.VISIBLE

    }

    /**
     * Builds the warning page from localized strings: a red header line, an examples line, eleven
     * list items and a footer, all in one styled div.
     */
    private fun setWarningData() {

        var html = "  <![CDATA[\n"
        html += "<div style=\"font-family:'Roboto',HelveticaNeue; font-size:17;\">\n"
        html += "<p style=\"font-family:'Roboto',HelveticaNeue;font-size:17;color:red;\">${App.hashMap!!.get(resources.getString(R.string.warningHeaderText))}</p>\n"
        html += "\n"
        html += "<p>${App.hashMap!!.get(resources.getString(R.string.warningExamples))}</p>\n"
        html += "\n"
        html += "<ul>\n"
        html += "\n"
        html += "\t<li>${App.hashMap!!.get(resources.getString(R.string.seizure))}</li>\n"
        html += "\n"
        html += "\t<li>${App.hashMap!!.get(resources.getString(R.string.noResponse))}</li>\n"
        html += "\n"
        html += "\t<li>${App.hashMap!!.get(resources.getString(R.string.notSpeaking))}</li>\n"
        html += "\n"
        html += "\t<li>${App.hashMap!!.get(resources.getString(R.string.weakLethargic))}</li>\n"
        html += "\n"
        html += "\t<li>${App.hashMap!!.get(resources.getString(R.string.difficultyBreathing))}</li>\n"
        html += "\n"
        html += "\t<li>${App.hashMap!!.get(resources.getString(R.string.notBreathing))}</li>\n"
        html += "\n"
        html += "\t<li>${App.hashMap!!.get(resources.getString(R.string.turningBlue))}</li>\n"
        html += "\n"
        html += "\t<li>${App.hashMap!!.get(resources.getString(R.string.chestPain))}</li>\n"
        html += "\n"
        html += "\t<li>${App.hashMap!!.get(resources.getString(R.string.bleeding))}</li>\n"
        html += "\n"
        html += "\t<li>${App.hashMap!!.get(resources.getString(R.string.suicidal))}</li>\n"
        html += "\n"
        html += "\t<li>${App.hashMap!!.get(resources.getString(R.string.vomiting))}</li>\n"
        html += "\n"
        html += "</ul>\n"
        html += "\n"
        html += "<br/>\n"
        html += "\n"
        html += "<p>${App.hashMap!!.get(resources.getString(R.string.warningFooterText))}</p>\n"
        html += "</div>\n"

        html = html.trim()

        // The charset is given in the MIME type because loadData does not take a separate encoding
        // for the markup.
        findViewById<WebView>(R.id.txtText).loadData(html.trim(), "text/html; charset=utf-8", "utf-8")

        // Checked so the hidden switch matches the enabled Continue button.
        findViewById<Switch>(R.id.switchAgree).isChecked = true
        // Returns to the top, since the scroll view may still hold the offset of the previous
        // document.
        warningScrollView.smoothScrollTo(0, 0)

    }

    /**
     * Wraps the practice's trimmed HTML in a body tag, clears the switch so agreement must be
     * given again, and scrolls to the top.
     */
    private fun setConsentToTreatData(it: PracticeCompliance){

        val html = "<body>${it.infoHtml.trim()}</body>"

        findViewById<WebView>(R.id.txtText).loadDataWithBaseURL(null, html.trim(), "text/html", "utf-8", null)

        findViewById<Switch>(R.id.switchAgree).isChecked = false
        warningScrollView.smoothScrollTo(0, 0)

    }

    /**
     * Same as the consent loader, applied to the privacy policy text.
     */
    private fun setPrivacyPolicyData(it: PracticeCompliance){

        val html = "<body>${it.infoHtml.trim()}</body>"

        findViewById<WebView>(R.id.txtText).loadDataWithBaseURL(null, html.trim(), "text/html", "utf-8", null)

        findViewById<Switch>(R.id.switchAgree).isChecked = false
        warningScrollView.smoothScrollTo(0, 0)

    }

    private fun htmlToString(body: String): String {

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            Html.fromHtml(body, Html.FROM_HTML_MODE_LEGACY).toString()
        else
            Html.fromHtml(body).toString()

    }

    private fun startNextIntent() {

        val intent = Intent(this, WarningActivity::class.java)
        intent.putExtra("VISIT", visit)
        startActivity(intent)
        finish()
    }

    override fun onBackPressed() {
        // Back navigation is disabled on this screen.
    }

    /**
     * Disposing cancels pending requests so their callbacks do not touch a destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        disposable.dispose()
    }

    companion object {
        /**
         * Intent extra key that callers set to open this screen in terms-of-service mode.
         */
        const val IS_TOS = "IS_TOS"
    }
}
