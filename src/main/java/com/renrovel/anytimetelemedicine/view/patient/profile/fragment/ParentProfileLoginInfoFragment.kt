/*
 * Shows a parent user's login email and login phone, with dialogs to change either one and a
 * button that asks the server to send a welcome message. onCreateView binds the screen's views,
 * creates the view model, wires the click handlers and fills the labels from App.hashMap, which is
 * looked up with the text of a string resource as its key. On each resume, getUserData loads the
 * user and then the user's providers, stores the user in userParent and copies the email and phone
 * into the display fields. The two dialogs prefill from userParent and submit through updateEmail,
 * which refreshes the data again once the server answers. Because most views are lateinit,
 * assignFields and findView must run before onClick and setText.
 */
package com.renrovel.anytimetelemedicine.view.patient.profile.fragment

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.renrovel.anytimetelemedicine.App
import com.renrovel.anytimetelemedicine.R
import com.renrovel.anytimetelemedicine.repository.model.UpdateEmailOrPhone
import com.renrovel.anytimetelemedicine.repository.model.UserParent
import com.renrovel.anytimetelemedicine.util.custom_ui.RobotoTextview
import com.renrovel.anytimetelemedicine.viewmodel.UserProfileViewModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.Locale

class ParentProfileLoginInfoFragment : Fragment() {

    /**
     * Assigned in onCreateView; every call on it uses ?. so a null model silently skips the
     * request.
     */
    private var userProfileViewModel: UserProfileViewModel? = null
    lateinit var txtMylogin: TextView
    lateinit var txtMyloginEmail: TextView
    lateinit var txtMyLoginMobileNumber: TextView
    lateinit var txtMyLoginMobileNumberField: TextView
    lateinit var txttxtMyloginEmailField: TextView
    lateinit var txtTitleSection: TextView
    lateinit var txtTitleSection1: TextView
    /**
     * Phone, Email, the confirm fields and the dialog buttons below are reassigned each time a
     * dialog opens, so they always point at the most recently inflated dialog's views.
     */
    lateinit var Phone: EditText
    lateinit var Email: EditText
    lateinit var compoundEmail: EditText
    lateinit var compoundEmailConfirm: EditText
    lateinit var PhoneConfirm: EditText
    lateinit var EmailConfirm: EditText
    lateinit var compoundPhone1: TextView
    lateinit var compoundPhoneConfirm1: TextView
    lateinit var etUpdateEmail: Button
    lateinit var etSendEmail: Button
    lateinit var etCancel: Button
    lateinit var etCancel1: Button
    lateinit var etUpdatePass: Button
    lateinit var etEmailUpdate: Button
    /**
     * Starts as an empty UserParent and is replaced on each successful getUserData; a dialog
     * opened before the first load is prefilled from this empty object's values.
     */
    var userParent: UserParent = UserParent()
    lateinit var clmain: ConstraintLayout
    lateinit var ivOpenClose: ImageView
    lateinit var warrningtxt1: TextView
    lateinit var warrningtxt: TextView


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        val view = inflater.inflate(R.layout.my_login_info_update_activity, container, false)
        // Must come before onClick and setText, which read etUpdateEmail, etSendEmail and
        // etUpdatePass; reading an unset lateinit field would throw
        // UninitializedPropertyAccessException.
        assignFields(view)
        // Scoped to this fragment's own viewModelStore, so the model lives as long as this
        // fragment and is not shared with the activity.
        userProfileViewModel = ViewModelProvider(viewModelStore, App.injectUserProfileViewModelFactory())[UserProfileViewModel::class.java]
        findView(view)
        onClick()
        setText()
        return view
    }

    private fun findView(view: View) {
        txtMylogin = view.findViewById(R.id.txtMylogin)
        txtMyloginEmail = view.findViewById(R.id.txtMyloginEmail)
        txtMyLoginMobileNumber = view.findViewById(R.id.txtMyLoginMobileNumber)
    }

    private fun setText() {
        // A missing key makes get return null, and null.toString() gives "null", so the label
        // would read "NULL" after uppercasing.
        txtMyloginEmail.text = App.hashMap.get(resources.getString(R.string.loginEmailAddress)).toString()
            .uppercase(Locale.getDefault())
        txtMyLoginMobileNumber.text =
            App.hashMap.get(resources.getString(R.string.loginPhoneNumber)).toString().uppercase(Locale.getDefault())
        etUpdateEmail.text = App.hashMap.get(resources.getString(R.string.updateEmail)).toString()
            .uppercase(Locale.getDefault())
        etUpdatePass.text = App.hashMap.get(resources.getString(R.string.updatePhone)).toString()
            .uppercase(Locale.getDefault())
        etSendEmail.text = App.hashMap.get(resources.getString(R.string.sendSampleText)).toString()
            .uppercase(Locale.getDefault())
        // Set without toString, so a missing key yields a null text, which a TextView shows as
        // empty.
        txtMylogin.text = App.hashMap.get(resources.getString(R.string.myLoginInformation))
    }

    private fun onClick() {
        etUpdatePass.setOnClickListener {
            if (userParent != null) {
                val view =
                    LayoutInflater.from(activity)
                        .inflate(R.layout.update_phone_info, null)
                // The dialog is not cancelable, so only the cancel button or a completed update
                // request closes it.
                val dialog = customDialog(activity, view)
                // Phone and compoundPhone1 resolve to the same EditText (same id), as do
                // PhoneConfirm and compoundPhoneConfirm1; hints go on one name and input is read
                // from the other.
                Phone = view.findViewById<EditText>(R.id.compoundPhone)
                txtTitleSection1 = view.findViewById<TextView>(R.id.txtTitleSection)
                warrningtxt1 = view.findViewById<TextView>(R.id.warrningtxt)
                compoundPhone1 = view.findViewById<TextView>(R.id.compoundPhone)
                compoundPhoneConfirm1 = view.findViewById<TextView>(R.id.compoundPhoneConfirm)
                etCancel1 = view.findViewById(R.id.etCancel)
                etEmailUpdate = view.findViewById(R.id.etEmailUpdate)
                PhoneConfirm = view.findViewById(R.id.compoundPhoneConfirm)
                etEmailUpdate = view.findViewById(R.id.etEmailUpdate)
                // etCancel and etCancel1 are the same button; the text is set through etCancel1
                // and the dismiss listener is attached here.
                etCancel = view.findViewById(R.id.etCancel)
                etCancel.setOnClickListener {
                    dialog.dismiss()
                }
                if (App.hashMap != null) {
                    txtTitleSection1.text =
                        App.hashMap.get(resources.getString(R.string.myLoginInformation))
                    warrningtxt1.text =
                        App.hashMap.get(resources.getString(R.string.changePhoneNumberWarning))
                    compoundPhone1.hint =
                        App.hashMap.get(resources.getString(R.string.loginPhoneNumber))
                            .toString().uppercase(Locale.getDefault())
                    compoundPhoneConfirm1.hint =
                        App.hashMap.get(resources.getString(R.string.confirmLoginPhoneNumber))
                            .toString().uppercase(Locale.getDefault())
                    etCancel1.text =
                        App.hashMap.get(resources.getString(R.string.cancel))
                    etEmailUpdate.text =
                        App.hashMap.get(resources.getString(R.string.updatePhone))
                    // Also resets the fragment's own title text while the dialog is open.
                    txtMylogin.text = App.hashMap.get(resources.getString(R.string.myLoginInformation))
                }
                etEmailUpdate.setOnClickListener {
                    // Only an exact length of 10 characters passes: for example "555123456" (9
                    // characters) shows the 10-digit toast. Length is counted on the untrimmed
                    // text.
                    if (Phone.text.length > 0 && Phone.text.length == 10) {
                        // Exact string comparison of both fields, so a trailing space in only one
                        // of them counts as a mismatch.
                        if (Phone.text.toString() == PhoneConfirm.text.toString()) {
                            // The phone number goes through updateEmail, which places it in the
                            // request's email field.
                            updateEmail(Phone.text.trim().toString(), dialog)
                        } else {
                            Toast.makeText(
                                activity,
                                App.hashMap.get(resources.getString(R.string.phonenumberdoesntmatch)),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    } else {
                        Toast.makeText(
                            activity,
                            App.hashMap.get(resources.getString(R.string.valid10digitphonenumber)),
                            Toast.LENGTH_SHORT
                        ).show()
                    }

                }
                // Prefill happens after all listeners are wired, just before showing.
                Phone.setText(userParent.loginPhone)
                dialog.show()

            }

        }
        // Mirrors the phone dialog, but validates with isEmailValid instead of a length check.
        etUpdateEmail.setOnClickListener {
            if (userParent != null) {

                val view =
                    LayoutInflater.from(activity)
                        .inflate(R.layout.update_email_info, null)
                val dialog = customDialog(activity, view)
                Email = view.findViewById<EditText>(R.id.compoundEmail)
                txtTitleSection = view.findViewById<TextView>(R.id.txtTitleSection)
                warrningtxt = view.findViewById<TextView>(R.id.warrningtxt)
                compoundEmail = view.findViewById<EditText>(R.id.compoundEmail)
                compoundEmailConfirm = view.findViewById<EditText>(R.id.compoundEmailConfirm)
                etEmailUpdate = view.findViewById(R.id.etEmailUpdate)
                EmailConfirm = view.findViewById(R.id.compoundEmailConfirm)
                etCancel = view.findViewById(R.id.etCancel)
                etCancel.setOnClickListener {
                    dialog.dismiss()
                }
                if (App.hashMap != null) {
                    txtTitleSection.text =
                        App.hashMap.get(resources.getString(R.string.myLoginInformation))
                    warrningtxt.text =
                        App.hashMap.get(resources.getString(R.string.changeEmailWarning))
                    compoundEmail.hint =
                        App.hashMap.get(resources.getString(R.string.loginEmailAddress))
                            .toString().uppercase(Locale.getDefault())
                    compoundEmailConfirm.hint =
                        App.hashMap.get(resources.getString(R.string.confirmLoginEmailAddress))
                            .toString().uppercase(Locale.getDefault())
                    etCancel.text =
                        App.hashMap.get(resources.getString(R.string.cancel)).toString().uppercase(Locale.getDefault())
                    etEmailUpdate.text =
                        App.hashMap.get(resources.getString(R.string.updateEmail)).toString()
                            .uppercase(Locale.getDefault())
                }
                etEmailUpdate.setOnClickListener {
                    // An empty field shows no message and leaves the dialog open.
                    if (Email.text.length > 0) {
                        if (isEmailValid(Email.text.toString())) {
                            if (Email.text.toString() == EmailConfirm.text.toString()) {
                                // Unlike the phone path, the email is sent without trimming.
                                updateEmail(Email.text.toString(), dialog)
                            } else {
                                Toast.makeText(
                                    activity,
                                    App.hashMap.get(resources.getString(R.string.emaildoesntmatch)),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        } else {
                            Toast.makeText(
                                activity,
                                App.hashMap.get(resources.getString(R.string.validemailaddress)),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }

                }
                Email.setText(userParent.email)
                dialog.show()
            }
        }
        etSendEmail.setOnClickListener {
            // Copies userParent at click time, so a refresh landing mid-request does not change
            // the id already sent.
            val user = userParent
            if (user != null) {
                // The request runs on the io scheduler and its result is delivered on the main
                // thread, where the toasts can be shown.
                userProfileViewModel?.sendWelcomemsg(user.userIdentityId)?.subscribeOn(Schedulers.io())?.observeOn(AndroidSchedulers.mainThread())?.subscribe({
                    // After detach, resources would throw IllegalStateException, so results
                    // arriving late are dropped.
                    if (!isAdded) return@subscribe
                    // The boolean result picks between the success and failure toast.
                    if (it) {
                        Toast.makeText(
                            activity,
                            App.hashMap.get(resources.getString(R.string.textEmailsentSuccessfully)),
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        Toast.makeText(
                            activity,
                            App.hashMap.get(resources.getString(R.string.textEmailsentUnsuccessfully)),
                            Toast.LENGTH_SHORT
                        ).show()
                    }

                }, {
                    // A failed request shows the same toast as a false result.
                    if (!isAdded) return@subscribe
                    Toast.makeText(
                        activity,
                        App.hashMap.get(resources.getString(R.string.textEmailsentUnsuccessfully)),
                        Toast.LENGTH_SHORT
                    ).show()
                })
            }
        }
    }

    /**
     * Builds one request type for both dialogs: the value goes in email, userId comes from the
     * currently loaded userParent, and practiceId is 0. A true result means updated, false means
     * the value is already used for another login.
     */
    private fun updateEmail(compoundPhone: String, dialog: AlertDialog) {
        val request = UpdateEmailOrPhone().apply {
            email = compoundPhone
            userId = userParent.userIdentityId
            practiceId = 0
        }
        userProfileViewModel?.upDateEmailorPhone(request)?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())?.subscribe({
                // Reloads the user before looking at the result, so the displayed fields follow
                // the server whether or not the change was accepted.
                getUserData()
                if (it) {

                    Toast.makeText(
                        dialog.context,
                        App.hashMap.get(dialog.context.getString(R.string.updateSuccessfully)),
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    Toast.makeText(
                        dialog.context,
                        App.hashMap.get(dialog.context.getString(R.string.alreadytakenForLogin)),
                        Toast.LENGTH_SHORT
                    ).show()
                }
                // Closes the dialog for both true and false results; on an error the dialog stays
                // open.
                dialog.dismiss()
            }, {

            })
    }

    /**
     * Any string containing '@' is accepted: "a@b" and "@" pass, "ab.com" fails.
     */
    private fun isEmailValid(email: String): Boolean {
        return email.contains("@")
    }

    /**
     * Builds a dialog around the given view that cannot be dismissed by back press or an outside
     * tap; callers show it themselves.
     */
    private fun customDialog(context: Context?, view: View): AlertDialog {
        val dialog = AlertDialog.Builder(context)
            .setView(view)
            .setCancelable(false)
            .create()

        // A transparent window background lets the custom layout's own background and shape show
        // without the default dialog frame.
        dialog.window!!.setBackgroundDrawableResource(R.color.transparent)
        return dialog


    }

    /**
     * Reloading on every resume refreshes the shown email and phone whenever the user comes back
     * to this screen.
     */
    override fun onResume() {
        super.onResume()
        getUserData()
    }

    private fun assignFields(view: View) {
        txtMyLoginMobileNumberField = view.findViewById<RobotoTextview>(R.id.txtMyLoginMobileNumberField)
        txttxtMyloginEmailField = view.findViewById<RobotoTextview>(R.id.txttxtMyloginEmailField)
        etUpdateEmail = view.findViewById(R.id.etUpdateEmail)
        etSendEmail = view.findViewById(R.id.etSendEmail)
        etUpdatePass = view.findViewById(R.id.etUpdatePass)
        clmain = view.findViewById(R.id.clmain)
        ivOpenClose = view.findViewById(R.id.ivOpenClose)
        // Toggles the details section: a visible section collapses and shows the expand-down icon;
        // a hidden one opens and shows the expand-up icon.
        ivOpenClose.setOnClickListener {

            if (clmain.visibility == View.VISIBLE) {
                ivOpenClose.setImageResource(R.drawable.ic_expand_down)
                clmain.visibility = View.GONE
            } else {
                ivOpenClose.setImageResource(R.drawable.ic_expand_up)
                clmain.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Two chained requests: the user is loaded first and stored, then the providers are loaded and
     * the views are filled in the second callback. If the providers request fails, userParent is
     * updated but the displayed email and phone keep their old values.
     */
    private fun getUserData() {
        userProfileViewModel?.getUserData()
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe({
                if (!isAdded) return@subscribe

                userParent = it
                userProfileViewModel?.getUserParentProviders()
                    ?.subscribeOn(Schedulers.io())
                    ?.observeOn(AndroidSchedulers.mainThread())
                    ?.subscribe({
                        // The clinician section is shown only when the parent has no providers
                        view?.findViewById<TextView>(R.id.lblClinician)?.visibility =
                            if (it != null && it.isEmpty()) View.VISIBLE else View.GONE
                        view?.findViewById<ConstraintLayout>(R.id.layClinician)?.visibility =
                            if (it != null && it.isEmpty()) View.VISIBLE else View.GONE

                        // Comparing the string form to "null" skips a null email, because
                        // null.toString() is "null"; the field then keeps its previous text.
                        if (userParent.email.toString() != "null") {
                            txttxtMyloginEmailField.text = userParent.email.toString()
                        }
                        // Copied to a local val so the null check smart-casts; reading the mutable
                        // property twice would not allow that.
                        val loginPhone = userParent.loginPhone
                        if (loginPhone != null) {
                            txtMyLoginMobileNumberField.text = loginPhone
                        }

                    }, {

                    })
            }, {

            })
    }
}
