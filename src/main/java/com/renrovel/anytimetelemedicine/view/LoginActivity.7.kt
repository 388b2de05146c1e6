package com.renrovel.anytimetelemedicine.view

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.renrovel.anytimetelemedicine.App
import com.renrovel.anytimetelemedicine.R
import com.renrovel.anytimetelemedicine.repository.model.User
import com.renrovel.anytimetelemedicine.repository.model.UserParent
import com.renrovel.anytimetelemedicine.util.Prefs
import com.renrovel.anytimetelemedicine.view.patient.RegistrationActivity
import com.renrovel.anytimetelemedicine.viewmodel.UserListViewModel
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import retrofit2.HttpException
import timber.log.Timber

class LoginActivity : AppCompatActivity(), RegistrationActivity.OnRegisterPopupItemClick {
    private lateinit var imm: InputMethodManager
    private var userListViewModel: UserListViewModel = App.injectUserListViewModel()
    private val disposeBag = CompositeDisposable()
    private var disposable = CompositeDisposable()
    lateinit var spLanguage: Spinner
    private var prefs: Prefs? = null

    private fun showUpdateMessage() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(App.hashMap[resources.getString(R.string.updateRequired)])
        builder.setCancelable(false)
        builder.setMessage(App.hashMap[resources.getString(R.string.anapplicationupdateisrequiredbeforecontinuing)])
        builder.setPositiveButton(
            App.hashMap[resources.getString(R.string.okayNew)]
        ) { _, _ ->
            run {
                val appUri =
                    Uri.parse("https://play.google.com/store/apps/details?id=com.renrovel.anytimetelemedicine")
                startActivity(Intent(Intent.ACTION_VIEW, appUri))
            }
        }
        builder.setNegativeButton(App.hashMap[resources.getString(R.string.cancel)]) { di, i ->
            di.dismiss()
            finish()
        }
        val dialog = builder.create()
        dialog.show()
    }

    private fun fetchApiUrl() {
        showProgress(true)
        // retry(2) resubscribes up to twice, so the request is made at most three times before the
        // error dialog appears.
        disposeBag.add(userListViewModel.gepApiUrl("2.31.0")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).retry(2).subscribe({
                // The activity may be closing by the time the result arrives; showing a dialog on
                // a finishing activity would fail, so the result is dropped.
                if (isFinishing) return@subscribe
                if (it.url != null) {
                    prefs!!.apiUrl = it.url!!
                    Timber.i("API URL: => " + App.prefs!!.apiUrl)
                }
                // The update dialog is shown without stopping the flow, so language loading still
                // continues behind it.
                if (it.forceUpdate) {
                    showUpdateMessage()
                }
                // Dependencies are rebuilt after the API URL is stored so later calls go to the
                // new base URL, and the view model is fetched again because the old one still
                // holds the previous wiring.
                App.instance.createDependencies()
                userListViewModel = App.injectUserListViewModel()
                showProgress(false)
                fetchApiLanguage()
            }, {
                if (isFinishing) return@subscribe
                showProgress(false)
                AlertDialog.Builder(this)
                    .setTitle("Info")
                    .setCancelable(false)
                    .setMessage(resources.getString(R.string.error_message))
                    .setPositiveButton(
                        resources.getString(R.string.tryagain)
                    ) { di, _ ->
                        run {
                            di.dismiss()
                            // Retrying restarts from the URL fetch, which then loads languages
                            // again on success.
                            fetchApiUrl()
                        }
                    }.setNegativeButton(resources.getString(R.string.cancel)) { di, _ ->
                        run {
                            di.dismiss()
                            finish()
                        }
                    }.create().show()

            }))

    }

    private fun fetchApiLanguage() {
        showProgress(true)
        disposeBag.add(userListViewModel.getSupportedLanguages()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).retry(2).subscribe({
                // Assumes the response holds at least two languages; fewer throws inside the
                // success handler and the two fixed buttons stay unlabelled.
                findViewById<Button>(R.id.btnEnglish).text = it[0].languageName.toString()
                findViewById<Button>(R.id.btnSpanish).text = it[1].languageName.toString()
                val spLanguageList = ArrayList<String>()
                for (languages in it) {
                    spLanguageList.add(languages.languageName!!)
                }
                val adapter = ArrayAdapter(
                    this,
                    R.layout.new_simple_spinner_dropdown_item, spLanguageList
                )
                spLanguage.adapter = adapter
                spLanguage.onItemSelectedListener = FetchApiLanguageItemSelectedListener(this,it)
                if (prefs!!.languages != 0) {
                    // The stored language id is one-based, so it is shifted down by one to index
                    // the spinner; an id of 3 selects position 2. Zero means no language has been
                    // chosen yet and falls back to the first entry.
                    spLanguage.setSelection(prefs!!.languages - 1)
                } else {
                    spLanguage.setSelection(0)
                }
                showProgress(false)
            }, {
                showProgress(false)
                // Any exception while building or showing the dialog is swallowed, for example
                // when the activity is already gone.
                try {
                    AlertDialog.Builder(this)
                        .setTitle("Info")
                        .setCancelable(false)
                        .setMessage(resources.getString(R.string.error_message))
                        .setPositiveButton(
                            resources.getString(R.string.tryagain)
                        ) { di, _ ->
                            run {
                                di.dismiss()
                                // A language failure retries from the URL fetch rather than only
                                // the language call, so the whole startup chain runs again.
                                fetchApiUrl()
                            }
                        }.setNegativeButton(resources.getString(R.string.cancel)) { di, _ ->
                            run {
                                di.dismiss()
                                finish()
                            }
                        }.create().show()
                } catch (e: Exception) {

                }
            }))
    }

     fun fetchApiLanguageById(id: Int) {
        // The chosen id is saved before the request, so it stays stored even if loading the
        // translated values fails.
        App.prefs!!.languages = id
        App.setLanguageId(id)
        disposeBag.add(userListViewModel.getSupportedLanguageTypeValuesByLanguageId(id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).retry(2).subscribe({
                for (item in it) {
                    // Entries are merged into the shared map, so keys missing from this language
                    // keep the value from the previous one.
                    App.hashMap.put(item.typeName!!, item.typeValue!!)
                }
                val hashMapString: String = Gson().toJson(App.hashMap)
                // The merged map is kept as JSON in preferences so the translated labels can be
                // restored later without this request.
                prefs!!.hashMapStore = hashMapString

                findViewById<EditText>(R.id.email).hint =
                    App.hashMap[resources.getString(R.string.emailOrPhone)]
                findViewById<EditText>(R.id.password).hint =
                    App.hashMap[resources.getString(R.string.password)]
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
                    App.hashMap[resources.getString(R.string.pleaseEnterthesecuritycode)] + " " + App.hashMap[resources.getString(
                        R.string.foundinyourTextorEmailandPatient
                    )] + " " + App.hashMap[resources.getString(R.string.dateOfBirth)]
                findViewById<EditText>(R.id.etLastName).hint =
                    App.hashMap[resources.getString(R.string.enterMailCode)]
                findViewById<EditText>(R.id.etDOB).hint =
                    App.hashMap[resources.getString(R.string.enterPatientDateofBirth)]
                findViewById<Button>(R.id.btnBeginVisit).text =
                    App.hashMap[resources.getString(R.string.beginClinicianInvite)]
                findViewById<Button>(R.id.btnquite).text =
                    App.hashMap[resources.getString(R.string.quit)]
            }, ::onLanguageByIdFailure))
    }

    private fun onLanguageByIdFailure(err: Throwable) {

    }

    private fun fetchApiLanguageById1(id: Int,userParent:UserParent) {
        App.prefs!!.languages = id
        App.setLanguageId(id)
        disposeBag.add(userListViewModel.getSupportedLanguageTypeValuesByLanguageId(id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).retry(2).subscribe({
                // The fetched values are not stored here; the call only waits for the request to
                // succeed before moving on.
                isNext(userParent)
            }, ::onLanguageById1Failure))
    }

    private fun onLanguageById1Failure(err: Throwable) {
    }

    private fun resetPassword() {
        // The reset request is sent only for a non-blank input that matches the platform email
        // pattern; a phone number is rejected and the Snackbar asks for an email instead.
        if (findViewById<EditText>(R.id.email).text.toString().isNotBlank() && android.util.Patterns.EMAIL_ADDRESS.matcher(
                findViewById<EditText>(R.id.email).text.toString()
            ).matches()
        ) {
            val user = User()
            user.email = findViewById<EditText>(R.id.email).text.toString()
            showProgress(true)
            disposeBag.add(
                userListViewModel.resetPassword(user)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        if (isFinishing) return@subscribe
                        showProgress(false)
                        AlertDialog.Builder(this)
                            .setTitle(App.hashMap[resources.getString(R.string.info)])
                            .setMessage(App.hashMap[resources.getString(R.string.anemailhas)])
                            .setPositiveButton(
                                App.hashMap[resources.getString(R.string.okayNew)]
                            ) { di, _ -> di.dismiss() }
                            .create()
                            .show()
                    }, {
                        if (isFinishing) return@subscribe
                        if (it is HttpException) {
                            showProgress(false)
                            AlertDialog.Builder(this)
                                .setTitle(App.hashMap[resources.getString(R.string.error)])
                                .setMessage(App.hashMap[resources.getString(R.string.forgotpassworderror)])
                                .setPositiveButton(
                                    App.hashMap[resources.getString(R.string.okayNew)]
                                ) { di, _ -> di.dismiss() }
                                .create()
                                .show()
                        } else {
                            // Any failure other than an HTTP error still shows the email-sent
                            // message, so only a server error response is reported as an error.
                            showProgress(false)
                            AlertDialog.Builder(this)
                                .setTitle(App.hashMap[resources.getString(R.string.passwordResetEmailSent)])
                                .setMessage(App.hashMap[resources.getString(R.string.anemailhas)])
                                .setPositiveButton(
                                    App.hashMap[resources.getString(R.string.okayNew)]
                                ) { di, _ -> di.dismiss() }
                                .create()
                                .show()
                        }

                    })
            )
        } else {
            Snackbar.make(
                findViewById<EditText>(R.id.email),
                App.hashMap[resources.getString(R.string.resetyourpassword)]!!,
                Snackbar.LENGTH_LONG
            ).show()
        }
    }

    private fun attemptLogin() {


        // Hides the keyboard before validation so error messages and the progress view are not
        // covered.
        imm.toggleSoftInput(0, 0)
        imm.hideSoftInputFromWindow(findViewById<EditText>(R.id.password).windowToken, 0)

        findViewById<EditText>(R.id.email).error = null
        findViewById<EditText>(R.id.password).error = null

        val emailStr = findViewById<EditText>(R.id.email).text.toString()
        val passwordStr = findViewById<EditText>(R.id.password).text.toString()

        var cancel = false
        var focusView: View? = null

        // Only the first empty field is flagged; an empty email hides the password check until the
        // email is filled.
        if (TextUtils.isEmpty(emailStr)) {
            findViewById<EditText>(R.id.email).error =
                App.hashMap[resources.getString(R.string.thisfieldisrequired)]
            focusView = findViewById(R.id.email)
            cancel = true
        } else if (TextUtils.isEmpty(passwordStr)) {
            findViewById<EditText>(R.id.password).error =
                App.hashMap[resources.getString(R.string.thisfieldisrequired)]
            focusView = findViewById(R.id.password)
            cancel = true
        }


        if (cancel) {
            focusView?.requestFocus()
        } else {
            showProgress(true)
            val email = findViewById<EditText>(R.id.email).text.toString()
            val password = findViewById<EditText>(R.id.password).text.toString()
            val user = User(
                email = email,
                password = password
            )
            // The stored auth value is cleared before signing in so no earlier token is left in
            // place while the new one is pending.
            prefs!!.auth = ""
            val disposable = userListViewModel.signup(user)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    onSignupResult(this, it)
                }, {
                    onSignupFailure(this, it)
                })
            // Adding the subscription to the shared container lets it be cleared together with the
            // other requests.
            disposeBag.add(disposable)
        }
    }


}
