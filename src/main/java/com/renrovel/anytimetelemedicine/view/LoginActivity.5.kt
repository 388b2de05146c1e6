package com.renrovel.anytimetelemedicine.view

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.text.Spannable
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.renrovel.anytimetelemedicine.App
import com.renrovel.anytimetelemedicine.R
import com.renrovel.anytimetelemedicine.repository.model.PatientVerificationResponseNew
import com.renrovel.anytimetelemedicine.repository.model.PracticeCompliance
import com.renrovel.anytimetelemedicine.view.instantinvite.ConsentToTreatActivity
import com.renrovel.anytimetelemedicine.view.instantinvite.PolicyInfoActivity
import com.renrovel.anytimetelemedicine.view.instantinvite.TermsOfConditionsActivity
import com.renrovel.anytimetelemedicine.view.patient.RegistrationActivity

/**
 * The login screen implements the registration popup callback and shows the agreement text with
 * links to the practice's documents.
 */
class LoginActivity : AppCompatActivity(), RegistrationActivity.OnRegisterPopupItemClick {

    private lateinit var terms: TextView

    /**
     * This field starts as an empty response object, so the click handlers can always read
     * practiceId. Until the field is replaced, they pass whatever default that object holds.
     */
    private var patientVerification: PatientVerificationResponseNew = PatientVerificationResponseNew()

    /**
     * Both compliance fields start as fresh objects, so the show checks in setText do not throw
     * unless something assigns null to these fields.
     */
    private var privacyPolicyInfo: PracticeCompliance? = PracticeCompliance()
    private var consentToTreatInfo: PracticeCompliance? = PracticeCompliance()

    // Builds the agreement text with bold, clickable links to the terms, privacy policy
    // and consent documents, depending on which of them the practice shows.
    private fun setText() {
        // Exactly one of the four branches below runs, because each tests a different combination
        // of the two show flags. Both fields are read with !!, so setting either one to null
        // before this call throws.
        if (privacyPolicyInfo!!.show
                && consentToTreatInfo!!.show) {
            // Every phrase is looked up in App.hashMap by its resource string. If a key is
            // missing, the template inserts "null" into the text, and the later !! lookups throw a
            // NullPointerException.
            val msg = "${App.hashMap[getString(R.string.byclickingtheyouareagreeingto)]} " +
                    "${App.hashMap[getString(R.string.anytimePediatricsTermsofUse)]}, " +
                    "${App.hashMap[getString(R.string.privacypolicynotice)]}, " +
                    "${App.hashMap[getString(R.string.andproviding)]} " +
                    "${App.hashMap[getString(R.string.AuthorizationforTelemedicine)]}"

            // msg is a non-null String, so this block always runs. Inside it, "it" and msg are the
            // same text.
            msg?.let {
                // Tapping the terms link opens TermsOfConditionsActivity. The practice id goes
                // under the "PatientVerificationData" extra in whatever type practiceId has.
                val clickableTerm2 = object : ClickableSpan() {
                    override fun onClick(v: View) {
                        val i = Intent(applicationContext, TermsOfConditionsActivity::class.java)
                        i.putExtra("PatientVerificationData", patientVerification.practiceId)
                        startActivity(i)
                    }
                }
                val bold = StyleSpan(Typeface.BOLD)



                // All spans go on a single Spannable built from msg. The text is never edited
                // afterwards, so the inclusive and exclusive flags only differ if characters are
                // inserted at a span edge.
                val style =
                    Spannable.Factory.getInstance().newSpannable(msg)

                // Each span range comes from indexOf, which finds the first occurrence of the
                // phrase. If the phrase also appears inside an earlier part of the message, the
                // link lands on that earlier text. For example, with a 24-character lead-in
                // followed by a space, the terms phrase starts at 25 and ends at 25 plus its
                // length, just before ", ".
                style.setSpan(
                    clickableTerm2,
                    it.indexOf(App.hashMap[getString(R.string.anytimePediatricsTermsofUse)]!!),
                    it.indexOf(App.hashMap[getString(R.string.anytimePediatricsTermsofUse)]!!) +
                            App.hashMap[getString(R.string.anytimePediatricsTermsofUse)]!!.length,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
                style.setSpan(
                    bold,
                    it.indexOf(App.hashMap[getString(R.string.anytimePediatricsTermsofUse)]!!),
                    it.indexOf(App.hashMap[getString(R.string.anytimePediatricsTermsofUse)]!!) +
                            App.hashMap[getString(R.string.anytimePediatricsTermsofUse)]!!.length,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )
                style.setSpan(
                    ForegroundColorSpan(Color.BLACK),
                    it.indexOf(App.hashMap[getString(R.string.anytimePediatricsTermsofUse)]!!),
                    it.indexOf(App.hashMap[getString(R.string.anytimePediatricsTermsofUse)]!!) +
                            App.hashMap[getString(R.string.anytimePediatricsTermsofUse)]!!.length,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )

                val clickableTerm4 = object : ClickableSpan() {
                    override fun onClick(v: View) {
                        val i = Intent(applicationContext, PolicyInfoActivity::class.java)
                        // Unlike the terms and consent links, this link passes the practice id as
                        // a String. PolicyInfoActivity must read the extra as a String, or it will
                        // not find the value.
                        i.putExtra("PatientVerificationData", patientVerification.practiceId.toString())
                        startActivity(i)
                    }
                }
                val bold4 = StyleSpan(Typeface.BOLD)

                // The privacy phrase sits between two ", " separators here, so its end is computed
                // from the phrase length rather than from msg.length.
                style.setSpan(
                    clickableTerm4,
                    it.indexOf(App.hashMap[getString(R.string.privacypolicynotice)]!!),
                    it.indexOf(App.hashMap[getString(R.string.privacypolicynotice)]!!) +
                            App.hashMap[getString(R.string.privacypolicynotice)]!!.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                style.setSpan(
                    bold4,
                    it.indexOf(App.hashMap[getString(R.string.privacypolicynotice)]!!),
                    it.indexOf(App.hashMap[getString(R.string.privacypolicynotice)]!!) +
                            App.hashMap[getString(R.string.privacypolicynotice)]!!.length,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )
                style.setSpan(
                    ForegroundColorSpan(Color.BLACK),
                    it.indexOf(App.hashMap[getString(R.string.privacypolicynotice)]!!),
                    it.indexOf(App.hashMap[getString(R.string.privacypolicynotice)]!!) +
                            App.hashMap[getString(R.string.privacypolicynotice)]!!.length,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )



                val clickableTerm = object : ClickableSpan() {
                    override fun onClick(v: View) {
                        val i = Intent(applicationContext, ConsentToTreatActivity::class.java)
                        i.putExtra("PatientVerificationData", patientVerification.practiceId)
                        startActivity(i)
                    }
                }
                val boldAllConsent = StyleSpan(Typeface.BOLD)

                // The consent phrase is always the last part of the message, so its span runs to
                // msg.length instead of adding the phrase length.
                style.setSpan(
                    clickableTerm,
                    it.indexOf(App.hashMap[getString(R.string.AuthorizationforTelemedicine)]!!),
                    msg.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                style.setSpan(
                    boldAllConsent,
                    it.indexOf(App.hashMap[getString(R.string.AuthorizationforTelemedicine)]!!),
                    msg.length,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )
                style.setSpan(
                    ForegroundColorSpan(Color.BLACK),
                    it.indexOf(App.hashMap[getString(R.string.AuthorizationforTelemedicine)]!!),
                    msg.length,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )
                // Setting the text alone does not make the links respond. Each branch must also
                // set the movement method, so that ClickableSpan.onClick receives taps.
                terms.text = style
                // LinkMovementMethod is what routes touch events on the TextView to the
                // ClickableSpans. Without it the styled text shows but cannot be tapped.
                terms.movementMethod = LinkMovementMethod.getInstance()
            }
        }

        // This message has no privacy phrase. The terms phrase is followed directly by the "and
        // providing" phrase and then the consent phrase.
        if (!privacyPolicyInfo!!.show && consentToTreatInfo!!.show) {
            val msg = "${App.hashMap[getString(R.string.byclickingtheyouareagreeingto)]} " +
                    "${App.hashMap[getString(R.string.anytimePediatricsTermsofUse)]}, " +
                    "${App.hashMap[getString(R.string.andproviding)]} " +
                    "${App.hashMap[getString(R.string.AuthorizationforTelemedicine)]}"

            msg?.let {
                val clickableTerm2 = object : ClickableSpan() {
                    override fun onClick(v: View) {
                        val i = Intent(applicationContext, TermsOfConditionsActivity::class.java)
                        i.putExtra("PatientVerificationData", patientVerification.practiceId)
                        startActivity(i)
                    }
                }
                val bold = StyleSpan(Typeface.BOLD)

                val style =
                    Spannable.Factory.getInstance().newSpannable(msg)

                style.setSpan(
                    clickableTerm2,
                    it.indexOf(App.hashMap[getString(R.string.anytimePediatricsTermsofUse)]!!),
                    it.indexOf(App.hashMap[getString(R.string.anytimePediatricsTermsofUse)]!!) +
                            App.hashMap[getString(R.string.anytimePediatricsTermsofUse)]!!.length,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
                style.setSpan(
                    bold,
                    it.indexOf(App.hashMap[getString(R.string.anytimePediatricsTermsofUse)]!!),
                    it.indexOf(App.hashMap[getString(R.string.anytimePediatricsTermsofUse)]!!) +
                            App.hashMap[getString(R.string.anytimePediatricsTermsofUse)]!!.length,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )
                style.setSpan(
                    ForegroundColorSpan(Color.BLACK),
                    it.indexOf(App.hashMap[getString(R.string.anytimePediatricsTermsofUse)]!!),
                    it.indexOf(App.hashMap[getString(R.string.anytimePediatricsTermsofUse)]!!) +
                            App.hashMap[getString(R.string.anytimePediatricsTermsofUse)]!!.length,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )
                val clickableTerm = object : ClickableSpan() {
                    override fun onClick(v: View) {
                        val i = Intent(applicationContext, ConsentToTreatActivity::class.java)
                        i.putExtra("PatientVerificationData", patientVerification.practiceId)
                        startActivity(i)
                    }
                }
                val boldAllConsent = StyleSpan(Typeface.BOLD)

                // As in the full message, consent is the tail here, so its span ends at
                // msg.length.
                style.setSpan(
                    clickableTerm,
                    it.indexOf(App.hashMap[getString(R.string.AuthorizationforTelemedicine)]!!),
                    msg.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                style.setSpan(
                    boldAllConsent,
                    it.indexOf(App.hashMap[getString(R.string.AuthorizationforTelemedicine)]!!),
                    msg.length,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )
                style.setSpan(
                    ForegroundColorSpan(Color.BLACK),
                    it.indexOf(App.hashMap[getString(R.string.AuthorizationforTelemedicine)]!!),
                    msg.length,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )
                terms.text = style
                terms.movementMethod = LinkMovementMethod.getInstance()
            }
        }

        // Without consent, the message ends with the privacy phrase. Its span therefore runs to
        // msg.length, while the terms span still stops before the ", " separator.
        if (privacyPolicyInfo!!.show && !consentToTreatInfo!!.show) {
            val msg = "${App.hashMap[getString(R.string.byclickingtheyouareagreeingto)]} " +
                    "${App.hashMap[getString(R.string.anytimePediatricsTermsofUse)]}, " +
                    "${App.hashMap[getString(R.string.privacypolicynotice)]}"

            msg?.let {
                val clickableTerm2 = object : ClickableSpan() {
                    override fun onClick(v: View) {
                        val i = Intent(applicationContext, TermsOfConditionsActivity::class.java)
                        i.putExtra("PatientVerificationData", patientVerification.practiceId)
                        startActivity(i)
                    }
                }
                val bold = StyleSpan(Typeface.BOLD)

                val style =
                    Spannable.Factory.getInstance().newSpannable(msg)

                style.setSpan(
                    clickableTerm2,
                    it.indexOf(App.hashMap[getString(R.string.anytimePediatricsTermsofUse)]!!),
                    it.indexOf(App.hashMap[getString(R.string.anytimePediatricsTermsofUse)]!!) +
                            App.hashMap[getString(R.string.anytimePediatricsTermsofUse)]!!.length,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
                style.setSpan(
                    bold,
                    it.indexOf(App.hashMap[getString(R.string.anytimePediatricsTermsofUse)]!!),
                    it.indexOf(App.hashMap[getString(R.string.anytimePediatricsTermsofUse)]!!) +
                            App.hashMap[getString(R.string.anytimePediatricsTermsofUse)]!!.length,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )
                style.setSpan(
                    ForegroundColorSpan(Color.BLACK),
                    it.indexOf(App.hashMap[getString(R.string.anytimePediatricsTermsofUse)]!!),
                    it.indexOf(App.hashMap[getString(R.string.anytimePediatricsTermsofUse)]!!) +
                            App.hashMap[getString(R.string.anytimePediatricsTermsofUse)]!!.length,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )

                val clickableTerm4 = object : ClickableSpan() {
                    override fun onClick(v: View) {
                        val i = Intent(applicationContext, PolicyInfoActivity::class.java)
                        i.putExtra("PatientVerificationData", patientVerification.practiceId.toString())
                        startActivity(i)
                    }
                }
                val bold4 = StyleSpan(Typeface.BOLD)

                // The privacy phrase is the tail of this message, so the span ends at msg.length.
                // The intent again passes the practice id as a String.
                style.setSpan(
                    clickableTerm4,
                    it.indexOf(App.hashMap[getString(R.string.privacypolicynotice)]!!),
                    msg.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                style.setSpan(
                    bold4,
                    it.indexOf(App.hashMap[getString(R.string.privacypolicynotice)]!!),
                    msg.length,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )
                style.setSpan(
                    ForegroundColorSpan(Color.BLACK),
                    it.indexOf(App.hashMap[getString(R.string.privacypolicynotice)]!!),
                    msg.length,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )
                terms.text = style
                terms.movementMethod = LinkMovementMethod.getInstance()
            }
        }

        // When neither document is shown, only the terms phrase is linked. It follows the lead-in
        // and a single space, and runs to the end of the message.
        if (!privacyPolicyInfo!!.show && !consentToTreatInfo!!.show) {
            val msg = "${App.hashMap[getString(R.string.byclickingtheyouareagreeingto)]} " +
                    "${App.hashMap[getString(R.string.anytimePediatricsTermsofUse)]}"

            msg?.let {
                val clickableTerm2 = object : ClickableSpan() {
                    override fun onClick(v: View) {
                        val i = Intent(applicationContext, TermsOfConditionsActivity::class.java)
                        i.putExtra("PatientVerificationData", patientVerification.practiceId)
                        startActivity(i)
                    }
                }
                val bold = StyleSpan(Typeface.BOLD)

                val style =
                    Spannable.Factory.getInstance().newSpannable(msg)

                // Terms is the tail of this message, so this span, unlike the other branches, ends
                // at msg.length.
                style.setSpan(
                    clickableTerm2,
                    it.indexOf(App.hashMap[getString(R.string.anytimePediatricsTermsofUse)]!!),
                    msg.length,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
                style.setSpan(
                    bold,
                    it.indexOf(App.hashMap[getString(R.string.anytimePediatricsTermsofUse)]!!),
                    msg.length,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )
                style.setSpan(
                    ForegroundColorSpan(Color.BLACK),
                    it.indexOf(App.hashMap[getString(R.string.anytimePediatricsTermsofUse)]!!),
                    msg.length,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )
                terms.text = style
                terms.movementMethod = LinkMovementMethod.getInstance()
            }
        }
    }
}
