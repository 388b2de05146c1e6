package com.renrovel.anytimetelemedicine.view

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.renrovel.anytimetelemedicine.App
import com.renrovel.anytimetelemedicine.R
import com.renrovel.anytimetelemedicine.util.Prefs
import com.renrovel.anytimetelemedicine.view.instantinvite.PatientIdentityActivity
import com.renrovel.anytimetelemedicine.view.patient.RegistrationActivity
import com.mukesh.OtpView
import org.json.JSONObject
import retrofit2.HttpException
import timber.log.Timber
import java.util.Base64
import kotlin.text.Charsets

class LoginActivity : AppCompatActivity() ,RegistrationActivity.OnRegisterPopupItemClick{

    private var prefs: Prefs? = null
    private lateinit var inviteCodeEntry: TextView
    private lateinit var txtText1: TextView
    private lateinit var txtText2: TextView
    private lateinit var btnCall: Button
    private lateinit var ivClose: ImageView
    private lateinit var txtLastName: TextView
    private lateinit var txtBirthYear: TextView
    private lateinit var btnAgreeAndContinue: Button
    private lateinit var btnNewCancel: Button
    private lateinit var etNewLastName: EditText
    private lateinit var otpView: OtpView
    private lateinit var imm: InputMethodManager
    companion object{
           lateinit var etDateOfBirth: EditText
        private var etDateOfBirthString: String = ""
        private var visitId : String = ""

    }

    lateinit var spLanguage: Spinner

    override fun onResume() {
        super.onResume()
        // The API address is fetched on every resume, before the labels are set.
        fetchApiUrl()
        // The email field is looked up first so the relabelling only runs when the login layout is
        // the one in place.
        if(findViewById<EditText>(R.id.email) != null) {
            // Visible text comes from App.hashMap, keyed by the string resource value, so a key
            // with no entry gives a null label.
            findViewById<EditText>(R.id.email).hint = App.hashMap[resources.getString(R.string.emailOrPhone)]
            findViewById<EditText>(R.id.password).hint = App.hashMap[resources.getString(R.string.password)]
            findViewById<TextView>(R.id.txtCreateNewAccount).text =
                App.hashMap[resources.getString(R.string.firstTimeHere)] + "?"
            findViewById<TextView>(R.id.txtLostPassword).text =
                App.hashMap[resources.getString(R.string.forgotPassword)]
            findViewById<TextView>(R.id.txtForgotUserName).text =
                App.hashMap[resources.getString(R.string.forgotusername)]
            findViewById<Button>(R.id.email_sign_in_button).text =
                App.hashMap[resources.getString(R.string.signIn)]
            findViewById<Button>(R.id.btnInstantInvite).text =
                App.hashMap[resources.getString(R.string.clickhereifinvitecode)]
            findViewById<TextView>(R.id.pleaseEnterthesecuritycode).text =
                App.hashMap[resources.getString(R.string.pleaseEnterthesecuritycode)] + " " +
                        App.hashMap[resources.getString(R.string.foundinyourTextorEmailandPatient)] + " " +
                        App.hashMap[resources.getString(R.string.dateOfBirth)]
            findViewById<EditText>(R.id.etLastName).hint =
                App.hashMap[resources.getString(R.string.enterMailCode)]
            findViewById<EditText>(R.id.etDOB).hint =
                App.hashMap[resources.getString(R.string.enterPatientDateofBirth)]
            findViewById<Button>(R.id.btnBeginVisit).text =
                App.hashMap[resources.getString(R.string.beginClinicianInvite)]
            findViewById<Button>(R.id.btnquite).text =
                App.hashMap[resources.getString(R.string.quit)]


            // Stored language values start at one and zero means none was chosen, so one is
            // subtracted to get the spinner position; zero falls back to the first entry.
            if(prefs!!.languages==0) {
                spLanguage.setSelection(0)
            }
            else{
                // With a stored value of 3 the spinner selects position 2.
                spLanguage.setSelection(prefs!!.languages-1)
            }
        }
    }

    private fun dialogInstantInviteCode() {
        val dialogView =
            LayoutInflater.from(this).inflate(R.layout.dialog_instant_invite_code, null)
        val customDialog = customDialog(this, dialogView)

        inviteCodeEntry = dialogView.findViewById(R.id.inviteCodeEntry)
        txtText1 = dialogView.findViewById(R.id.txtText1)
        txtText2 = dialogView.findViewById(R.id.txtText2)
        otpView = dialogView.findViewById(R.id.otp_view)
        // Touches on the code view are passed to a shared handler, which decides whether the event
        // is consumed.
        otpView.setOnTouchListener(View.OnTouchListener { v, event ->
            return@OnTouchListener dialogInstantInviteCodeTouch(otpView, v, event)
        })
        ivClose = dialogView.findViewById(R.id.iv_close)
        btnCall = dialogView.findViewById(R.id.btnCall)

        // Focus is requested before the keyboard is toggled so typing goes straight into the code
        // view.
        otpView.requestFocus()
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)

        inviteCodeEntry.text = App.hashMap[resources.getString(R.string.inviteCodeEntry)]
        txtText1.text = App.hashMap[resources.getString(R.string.inviteCodeProvidedBy)]
        txtText2.text = App.hashMap[resources.getString(R.string.enteryoursixdigit)]
        btnCall.text = App.hashMap[resources.getString(R.string.cancel)]
        // These views are properties of the activity, not of the inflated dialog, and are
        // lateinit, so they must be bound before this dialog opens.
        etNewLastName.hint = App.hashMap[resources.getString(R.string.lastNameofPatient)]
        txtLastName.text = App.hashMap[resources.getString(R.string.enterPatientLastName)]
        txtBirthYear.text = App.hashMap[resources.getString(R.string.birthyearforPatient)]
        btnAgreeAndContinue.text =
            App.hashMap[resources.getString(R.string.agreeandcontinuetovisit)]
        btnNewCancel.text = App.hashMap[resources.getString(R.string.cancel)]
        // Called once the code view holds its full length of digits, with the entered code and the
        // dialog so the dialog can be closed.
        otpView.setOtpCompletionListener { stirng -> dialogInstantInviteCodeComplete(this, customDialog, stirng) }

        ivClose.setOnClickListener { view -> dialogInstantInviteCodeClose(customDialog, this, view) }


        btnCall.setOnClickListener { view -> dialogInstantInviteCodeCall(customDialog, this, view) }

        customDialog.show()
    }

    private fun handleInviteCodeFailure(context: Activity, throwable: Throwable) {
        // Only HTTP errors show a dialog. Any other throwable passes without a message to the
        // user.
        if (throwable is HttpException){
            // A 400 response carries a JSON body whose "name" field picks the message. NotFound
            // and CodeExpired have their own text, and any other name gets the generic one.
            if (throwable.code() == 400) {
                throwable.response()?.errorBody()?.let {
                    Timber.i("Timber: $it")
                    try {
                        // The error body can be read once, so it is parsed here a single time. A
                        // body that is not JSON, or has no "name", is caught below and shows no
                        // dialog.
                        val jObjError = JSONObject(it.string())
                        if (jObjError.getString("name") == "NotFound") {
                            AlertDialog.Builder(context)
                                .setTitle(App.hashMap[context.resources.getString(R.string.info)]).setMessage(
                                    App.hashMap[context.resources.getString(R.string.invitecodecorrected)]
                                )
                                .setPositiveButton(
                                    App.hashMap[context.resources.getString(R.string.okayNew)]
                                ) { dialog, _ ->
                                    dialog.dismiss()

                                }.create().show()
                        } else if (jObjError.getString("name") == "CodeExpired") {
                            AlertDialog.Builder(context)
                                .setTitle(App.hashMap[context.resources.getString(R.string.info)]).setMessage(
                                    App.hashMap[context.resources.getString(R.string.codehasexpired)]
                                )
                                .setPositiveButton(
                                    App.hashMap[context.resources.getString(R.string.okayNew)]
                                ) { dialog, _ ->
                                    dialog.dismiss()

                                }.create().show()
                        } else {
                            AlertDialog.Builder(context)
                                .setTitle(App.hashMap[context.resources.getString(R.string.info)]).setMessage(
                                    App.hashMap[context.resources.getString(R.string.somethingwentwrong)]
                                )
                                .setPositiveButton(
                                    App.hashMap[context.resources.getString(R.string.okayNew)]
                                ) { dialog, _ ->
                                    dialog.dismiss()

                                }.create().show()
                        }
                        Timber.i("Timber: ${jObjError.getString("name")}")


                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            }

            else {
                // Any HTTP status other than 400 gets the generic message without reading the
                // body.
                AlertDialog.Builder(context)
                    .setTitle(App.hashMap[context.resources.getString(R.string.info)]).setMessage(
                        App.hashMap[context.resources.getString(R.string.somethingwentwrong)]
                    )  .setPositiveButton(
                        App.hashMap[context.resources.getString(R.string.okayNew)]
                    ) { dialog, _ ->
                        dialog.dismiss()

                    }
                    .create().show()
            }

        }
    }


    /**
     * Builds the dialog without showing it, so callers can wire up listeners before calling
     * show().
     */
    private fun customDialog(context: Context, dialogView: View): AlertDialog {
        // The dialog cannot be cancelled with back or an outside tap, so it closes only through
        // its own close or cancel controls.
        val dialog = AlertDialog.Builder(context).setView(dialogView).setCancelable(false).create()
        // A transparent window background lets the inflated layout's own shape show instead of the
        // default dialog frame.
        dialog.window!!.setBackgroundDrawableResource(R.color.transparent)
        return dialog
    }

    private fun focusAndShowKeyboard(context: Context, editText: EditText) {
        editText.requestFocus()
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)
    }

    /**
     * Logs at warning level with the exception attached. The tag text is kept as it stands.
     */
    private fun logFingerprintFailure(e: Exception) {
        Timber.w(e, "getDynamicLink:onFailure")
    }

    private fun onLoginEditorAction(
        textview: TextView,
        id: Int,
        keyEvent_: KeyEvent?
    ): Boolean {
        // IME_NULL covers the hardware enter key as well as the keyboard's done action. Both start
        // a login and consume the event.
        if ((id == EditorInfo.IME_ACTION_DONE) || (id == EditorInfo.IME_NULL)) {
            attemptLogin()
            return true
        }
        return false
    }

    private fun onSignInClick(onSignIn: View) {
        attemptLogin()
    }

    private fun onInviteClick(onInvite: View) {
        dialogInstantInviteCode()
    }

    private fun onDateOfBirthKey(
        view: View?,
        i: Int,
        keyEvent_: KeyEvent?
    ): Boolean {
        val keyCode = i
        return when(keyCode) {
            // Delete clears the whole date of birth rather than one character. It returns false so
            // the key event is not marked as handled.
            KeyEvent.KEYCODE_DEL -> {
                etDateOfBirth.setText("")
                false
            }
            else -> false
        }
    }

    private fun onBeginVisitClick(context: Context, beginVisit: View) {

        // The last name is checked before the date of birth, so only the first empty field gets an
        // error at a time.
        if(TextUtils.isEmpty((findViewById<EditText>(R.id.etLastName)).text.toString())){
            (findViewById<EditText>(R.id.etLastName)).setError(App.hashMap[context.resources.getString(
                R.string.thisfieldisrequired
            )])
        }else if(TextUtils.isEmpty(etDateOfBirth.text.toString())){
            etDateOfBirth.setError(App.hashMap[context.resources.getString(
                R.string.thisfieldisrequired
            )])
        }else {

            // visitId is decoded from Base64 as UTF-8 text. A decoded value that is empty shows
            // the unable-to-continue message.
            val lastName = String(Base64.getDecoder().decode(visitId), Charsets.UTF_8)
            if (lastName.isNullOrEmpty()) {
                AlertDialog.Builder(context)
                    .setTitle(App.hashMap[context.resources.getString(R.string.info)]).setMessage(
                        App.hashMap[context.resources.getString(R.string.unabletocontinue)]
                    )
                    .setPositiveButton(
                        App.hashMap[context.resources.getString(R.string.okayNew)]
                    ) { dialog, _ ->
                        dialog.dismiss()

                    }.create().show()
            }
        }



    }

    private fun onVisitCodeClick(vsitCodeVisit: View) {
        if(TextUtils.isEmpty((findViewById<EditText>(R.id.etCode)).text.toString())){
            (findViewById<EditText>(R.id.etCode)).setError(App.hashMap[resources.getString(
                R.string.thisfieldisrequired
            )])
        }else if(TextUtils.isEmpty(etDateOfBirth.text.toString())){
            etDateOfBirth.setError(App.hashMap[resources.getString(
                R.string.thisfieldisrequired
            )])
        }else {
            // The date of birth is copied into the companion object so it is still there after the
            // next activity starts.
            etDateOfBirthString = etDateOfBirth.text.toString()
            val goToMainOverView = Intent(this, PatientIdentityActivity::class.java)
            startActivity(goToMainOverView)
        }
    }

    private fun onCancelVisitClick(cancelVisitBtn: View) {
        cancelVisit()
    }

    private fun onRegisterClick(context: Context, register: View) {
        // The registration screen reads its text from App.hashMap, so it is opened only when that
        // map is present.
        if(App.hashMap!=null) {
            val goToCreateAccount = Intent(context, RegistrationActivity::class.java)
            context.startActivity(goToCreateAccount)
        }
        else{
            // This message is built from App.hashMap as well.
            AlertDialog.Builder(context)
                .setTitle(App.hashMap[context.resources.getString(R.string.info)]).setMessage(
                    App.hashMap[context.resources.getString(R.string.somethingwentwrong)]
                )
                .setPositiveButton(
                    App.hashMap[context.resources.getString(R.string.okayNew)]
                ) { dialog, _ ->
                    dialog.dismiss()

                }.create().show()
        }
    }


    private fun onForgotPasswordClick(context: Context, resetPassword: View){
        AlertDialog.Builder(context)
            .setTitle("")
            .setMessage(App.hashMap[context.resources.getString(R.string.doyouwanttoresetyourpassword)])
            .setPositiveButton(
                App.hashMap[context.resources.getString(R.string.yes)]
            ) { dialog, _ ->
                onResetConfirm(context, dialog)

            }
            .setNegativeButton(
                App.hashMap[context.resources.getString(R.string.cancel)]
            ) { dialog, _ ->
                dialog.dismiss() // Dismiss the dialog when the negative button is clicked
            }.create().show()



    }

    /**
     * The confirmation dialog is dismissed before the reset starts, so it does not stay on screen
     * during the request.
     */
    private fun onResetConfirm(context: Context, dialog: DialogInterface) {
        dialog.dismiss()
        resetPassword()
    }

    private fun onForgotUserNameClick(context: Context, resetPassword: View){
        val resetPasswordUrlRhs = context.resources.getString(R.string.forgotUserNameLink)
        // The forgot-username address comes from a string resource and opens in whatever app
        // handles ACTION_VIEW for it.
        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(resetPasswordUrlRhs))
        // The action was set just above, so this check always passes.
        if (browserIntent.action != null) {
            startActivity(browserIntent)
        }
    }

    private fun onFingerClick(context: Context, fingerprint: View) {
        checkFingerLogin()
    }
}
