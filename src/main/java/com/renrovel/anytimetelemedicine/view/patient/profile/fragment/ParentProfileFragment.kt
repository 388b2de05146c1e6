/*
 * Shows and edits a parent's profile: name, phone and address, clinician, insurance, saved card,
 * login password and app language. onCreateView binds the views, labels them from the App.hashMap
 * text table, whose keys are string-resource values, and wires the click, focus and text
 * listeners. onResume then loads the user and providers, the current card and a new login-info
 * child fragment. Save is enabled for a password change only after a server check of the old
 * password, local rules on the new one and a filled repeat field. Picking a language stores its
 * id, refills App.hashMap from the server, saves it and relabels the screen.
 */
package com.renrovel.anytimetelemedicine.view.patient.profile.fragment

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.renrovel.anytimetelemedicine.App
import com.renrovel.anytimetelemedicine.R
import com.renrovel.anytimetelemedicine.repository.model.ChangePassword1
import com.renrovel.anytimetelemedicine.repository.model.CheckPassword1
import com.renrovel.anytimetelemedicine.repository.model.CheckPasswordResponse
import com.renrovel.anytimetelemedicine.repository.model.CurrentCard
import com.renrovel.anytimetelemedicine.repository.model.GetSupportedLanguages
import com.renrovel.anytimetelemedicine.repository.model.SetPreferredLanguage
import com.renrovel.anytimetelemedicine.repository.model.UserParent
import com.renrovel.anytimetelemedicine.util.Prefs
import com.renrovel.anytimetelemedicine.util.custom_ui.RobotoTextview
import com.renrovel.anytimetelemedicine.view.patient.CloseSession
import com.renrovel.anytimetelemedicine.view.patient.history.InviteItemClickListener
import com.renrovel.anytimetelemedicine.view.patient.history.adapter.ProfileLanguageSettingAdapter
import com.renrovel.anytimetelemedicine.view.patient.profile.CreditCardActivity
import com.renrovel.anytimetelemedicine.view.patient.profile.EnableCamMicActivity
import com.renrovel.anytimetelemedicine.view.patient.registration.InsuranceActivity
import com.renrovel.anytimetelemedicine.view.patient.registration.ParentInfoActivity
import com.renrovel.anytimetelemedicine.view.patient.registration.RegClinicianActivity
import com.renrovel.anytimetelemedicine.viewmodel.UserListViewModel
import com.renrovel.anytimetelemedicine.viewmodel.UserProfileViewModel
import com.google.gson.Gson

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.util.Locale
import java.util.regex.Pattern

import org.greenrobot.eventbus.EventBus

@Suppress("NAME_SHADOWING", "CAST_NEVER_SUCCEEDS", "UNUSED_ANONYMOUS_PARAMETER")
class ParentProfileFragment : Fragment() {
    lateinit var btnTest: Button
    lateinit var bCloseSession: Button
    lateinit var bEditParentInfo: Button
    lateinit var bEditClinicianInfo: Button
    lateinit var bEditInsuranceInfo: Button
    lateinit var bEditCreditCardInfo: Button
    lateinit var bDeleteCreditCardInfo: Button
    lateinit var lblClinician: TextView
    lateinit var insurance: TextView
    lateinit var txtCradit: TextView
    lateinit var bAddCreditCardInfo: Button
    lateinit var txtParentName: TextView
    lateinit var txtParentPhone: TextView
    lateinit var txtParentAddress: TextView
    lateinit var txtInsuranceCompanyName: TextView
    lateinit var txtCreditCardName: TextView
    lateinit var txtCreditCardNumber: TextView
    lateinit var txtCreditCardExpiration: TextView
    lateinit var txtLogin: TextView
    lateinit var txtLanguage: TextView
    lateinit var txtRepeatPass: TextView
    lateinit var txtOldPass: TextView
    lateinit var progressBar: ProgressBar
    lateinit var txtNewPass: TextView
    lateinit var ivLogin: ImageView
    lateinit var rlLoginPassword: RelativeLayout
    lateinit var clmain: ConstraintLayout
    lateinit var clmain1: ConstraintLayout
    lateinit var clmain2: ConstraintLayout
    lateinit var txtCancel: Button
    lateinit var txtSaveNewPassword: Button
    /**
     * etPassword holds the old password. Losing focus sends it to the server for checking, and
     * changePassword sends it again as oldPassword.
     */
    lateinit var etPassword: EditText
    lateinit var etNewPassword: EditText
    lateinit var etRepeatPassword: EditText
    /**
     * editPassword and editRepeatPassword are bound to the same views as etNewPassword and
     * etRepeatPassword. Listeners and text set through either name therefore act on one widget.
     */
    lateinit var editPassword: EditText
    lateinit var editRepeatPassword: EditText
    lateinit var txtPasswordRequirement: TextView
    /**
     * A new adapter is built each time the language list arrives from fetchApiLanguage.
     */
    private lateinit var adapter: ProfileLanguageSettingAdapter
    /**
     * Created in onCreateView. It supplies the saved language number (languages) and stores the
     * JSON copy of the text table (hashMapStore).
     */
    var prefs: Prefs? = null
    lateinit var txtTitle: TextView
    lateinit var txtName: TextView
    lateinit var txtMobileNumber: TextView
    lateinit var txtAddress: TextView
    lateinit var txtCardName: TextView
    lateinit var layClinician: ConstraintLayout
    lateinit var layLanguage: RelativeLayout
    private lateinit var rvLangeuge: RecyclerView
    lateinit var ivOpenClose: ImageView
    lateinit var ivOpenClose1: ImageView
    lateinit var ivOpenClose2: ImageView
    lateinit var ivOpenClose3: ImageView
    lateinit var ivLanguage: ImageView
    lateinit var txtClinicianName: TextView
    /**
     * Built with this fragment's own viewModelStore, so the instance lasts as long as the
     * fragment.
     */
    private var userProfileViewModel: UserProfileViewModel? = null
    lateinit var txtProviderName: TextView


    /**
     * Starts as an empty UserParent and is replaced by the result of getUserData. The edit intents
     * and password requests read whatever value it holds when they run.
     */
    var userParent: UserParent = UserParent()
    /**
     * Collects only the two language subscriptions. The profile, card and password requests are
     * not added to it.
     */
    val disposeBag = CompositeDisposable()
    /**
     * Obtained once, when the fragment object is constructed, before any view exists.
     */
    private var userListViewModel = App.injectUserListViewModel()
    /**
     * Holds the child fragment most recently created by startChatFragment.
     */
    private var parentProfileLoginInfoFragment: ParentProfileLoginInfoFragment? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the Fragment framework adds the returned view to the
        // container itself.
        val view = inflater.inflate(R.layout.fragment_parent_profile, container, false)
        // prefs must exist before assignFields, because assignFields starts fetchApiLanguage and
        // that request's callback reads prefs.
        prefs = Prefs(requireContext())
        assignFields(view)
        val factory = App.injectUserProfileViewModelFactory()
        // The factory supplies the constructor arguments that ViewModelProvider cannot create by
        // itself.
        userProfileViewModel = ViewModelProvider(
            viewModelStore,
            factory
        ).get(UserProfileViewModel::class.java)


        //EVENT LISTENERS

        //Insurance Edit button
        bEditInsuranceInfo.setOnClickListener { startProfileEditIntent(InsuranceActivity::class.java) }
        // Toggles the password panel and flips the arrow icon. Clearing checkCancel turns the
        // focus-loss checks back on for the fields inside the panel.
        ivLogin.setOnClickListener {
            checkCancel = false
            if (rlLoginPassword.isVisible) {
                ivLogin.setImageResource(R.drawable.ic_expand_down)
                rlLoginPassword.isGone = true

            } else {
                ivLogin.setImageResource(R.drawable.ic_expand_up)
                rlLoginPassword.isVisible = true

            }

        }

        //Parent Edit button
        bEditParentInfo.setOnClickListener {
            startProfileEditIntentWithNoProgress(ParentInfoActivity::class.java)
        }

        //ClinicianInfo Edit Button
        bEditClinicianInfo.setOnClickListener {
            startProfileEditIntentWithNoProgress(RegClinicianActivity::class.java)
        }

        //Credit Card Edit Button
        bEditCreditCardInfo.setOnClickListener {
            // App.isAddOrDelete is written right after startActivity in the same click handler:
            // false for Edit here and true for Add below.
            startProfileEditIntent(CreditCardActivity::class.java)
            App.isAddOrDelete = false
        }

        //Delete Creadit CardInfo
        bDeleteCreditCardInfo.setOnClickListener { deleteCurrentCard() }

        //Add Credit Card Info
        bAddCreditCardInfo.setOnClickListener {
            startProfileEditIntent(CreditCardActivity::class.java)
            App.isAddOrDelete = true
        }
        // The password views are bound here instead of in assignFields. They must be assigned
        // before the label block and the listeners below use them.
        txtCancel = view.findViewById(R.id.txtCancel)
        txtSaveNewPassword = view.findViewById(R.id.txtSaveNewPassword)
        etPassword = view.findViewById(R.id.etPassword)
        etNewPassword = view.findViewById(R.id.etNewPassword)
        etRepeatPassword = view.findViewById(R.id.etRepeatPassword)
        // These reuse the new and repeat ids, so each of these fields refers to the same widget as
        // its et counterpart above.
        editPassword = view.findViewById(R.id.etNewPassword)
        editRepeatPassword = view.findViewById(R.id.etRepeatPassword)
        txtPasswordRequirement = view.findViewById<TextView>(R.id.txtPasswordRequirement)
        // Each label is looked up in App.hashMap by the text of a string resource. String.valueOf
        // turns a missing entry into the text "null", while the lines that cast with "as
        // CharSequence?" set the view to empty text. Most labels are upper-cased with the default
        // locale.
        if (App.hashMap != null) {
            btnTest.text =
                java.lang.String.valueOf(App.hashMap.get(resources.getString(R.string.testAudioAndVideo)))
                    .uppercase(Locale.getDefault())
            bCloseSession.text =
                java.lang.String.valueOf(App.hashMap.get(resources.getString(R.string.logOut)))
                    .uppercase(Locale.getDefault())
            txtTitle.text = App.hashMap.get(resources.getString(R.string.parentorGuardian)) as CharSequence?
            lblClinician.text = App.hashMap.get(resources.getString(R.string.clinician)) as CharSequence?
            insurance.text = App.hashMap.get(resources.getString(R.string.insurance)) as CharSequence?
            txtCradit.text = App.hashMap.get(resources.getString(R.string.creditCardInfo)) as CharSequence?
            bEditParentInfo.text =
                java.lang.String.valueOf(App.hashMap.get(resources.getString(R.string.edit)))
                    .uppercase(Locale.getDefault())
            bEditClinicianInfo.text =
                java.lang.String.valueOf(App.hashMap.get(resources.getString(R.string.edit)))
                    .uppercase(Locale.getDefault())
            bEditInsuranceInfo.text =
                java.lang.String.valueOf(App.hashMap.get(resources.getString(R.string.edit)))
                    .uppercase(Locale.getDefault())
            bEditCreditCardInfo.text =
                java.lang.String.valueOf(App.hashMap.get(resources.getString(R.string.edit)))
                    .uppercase(Locale.getDefault())
            bDeleteCreditCardInfo.text =
                java.lang.String.valueOf(App.hashMap.get(resources.getString(R.string.delete)))
                    .uppercase(Locale.getDefault())
            txtName.text =
                java.lang.String.valueOf(App.hashMap.get(resources.getString(R.string.name)))
                    .uppercase(Locale.getDefault())
            txtClinicianName.text =
                java.lang.String.valueOf(App.hashMap.get(resources.getString(R.string.name)))
                    .uppercase(Locale.getDefault())
            txtProviderName.text =
                java.lang.String.valueOf(App.hashMap.get(resources.getString(R.string.providerName)))
                    .uppercase(Locale.getDefault())
            txtMobileNumber.text =
                java.lang.String.valueOf(App.hashMap.get(resources.getString(R.string.mobileNumber)))
                    .uppercase(Locale.getDefault())
            txtAddress.text =
                java.lang.String.valueOf(App.hashMap.get(resources.getString(R.string.address)))
                    .uppercase(Locale.getDefault())
            bAddCreditCardInfo.text =
                java.lang.String.valueOf(App.hashMap.get(resources.getString(R.string.addCard)))
                    .uppercase(Locale.getDefault())
            txtCardName.text =
                java.lang.String.valueOf(App.hashMap.get(resources.getString(R.string.nameOnCard)))
                    .uppercase(Locale.getDefault())
            // The login, language and password-panel labels keep the casing stored in the table.
            txtLogin.text =
                java.lang.String.valueOf(App.hashMap[resources.getString(R.string.changeloginpassword)])
            txtRepeatPass.text =
                java.lang.String.valueOf(App.hashMap[resources.getString(R.string.repeatPasswordSmall)])
            txtLanguage.text =
                java.lang.String.valueOf(App.hashMap[resources.getString(R.string.languageSettings)])
            txtOldPass.text =
                java.lang.String.valueOf(App.hashMap[resources.getString(R.string.oldPasswordNew)])
            txtNewPass.text =
                java.lang.String.valueOf(App.hashMap[resources.getString(R.string.newPassword)])
            // The hints for the three password fields come from the same table.
            etPassword.setHint(
                java.lang.String.valueOf(
                    App.hashMap[resources.getString(
                        R.string.enterOldPassword
                    )]
                )
            )
            etNewPassword.setHint(
                java.lang.String.valueOf(
                    App.hashMap[resources.getString(
                        R.string.enterNewPassword
                    )]
                )
            )
            etRepeatPassword.setHint(
                java.lang.String.valueOf(
                    App.hashMap[resources.getString(
                        R.string.enterRepeatPassword
                    )]
                )
            )
            txtCancel.text =
                java.lang.String.valueOf(App.hashMap.get(resources.getString(R.string.cancel)))
                    .uppercase(Locale.getDefault())
            txtSaveNewPassword.text =
                java.lang.String.valueOf(App.hashMap[resources.getString(R.string.saveNewPassword)])
        }
        // Combining the password variation with the text class makes the new and repeat fields
        // mask what is typed.
        editPassword.inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT
        editRepeatPassword.inputType =
            InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT
        // checkCancel is set first, so the focus listeners skip their checks while the fields are
        // cleared. Save is disabled, all three fields are emptied, and the panel flips the same
        // way the ivLogin toggle does.
        txtCancel.setOnClickListener {
            checkCancel = true
            txtSaveNewPassword.isEnabled = false
            txtSaveNewPassword.alpha = 0.5f
            etPassword.setText("")
            editPassword.setText("")
            editRepeatPassword.setText("")
            if (rlLoginPassword.isVisible) {
                ivLogin.setImageResource(R.drawable.ic_expand_down)
                rlLoginPassword.isGone = true
            } else {
                ivLogin.setImageResource(R.drawable.ic_expand_up)
                rlLoginPassword.isVisible = true
            }
        }
        // Starts with all three rules in the failing colour #F34D4D. The new-password watcher
        // below uses this same colour for any rule that is not met.
        txtPasswordRequirement.text =
            Html.fromHtml(
                (App.hashMap.get(resources.getString(R.string.passwordShould)) as String?
                        + " <font color=#F34D4D> " + App.hashMap.get(resources.getString(R.string.characters8)) as String? +
                        "</font> " + App.hashMap.get(resources.getString(R.string.inlengthwith)) as String? +
                        " <font color=#F34D4D> " + App.hashMap.get(resources.getString(R.string.oneUpper)) as String? +
                        " </font>, " + App.hashMap.get(resources.getString(R.string.andAtLeast)) as String? +
                        " <font color=#F34D4D> " + App.hashMap.get(resources.getString(R.string.oneNumber)) as String? +
                        "</font>")
            )
        // Runs only when the field loses focus and only while checkCancel is false. The server
        // result is stored in oldPasswordCheck for checkValidation to read, and a false result
        // shows the mismatch dialog. retry(2) resubscribes up to twice after an error, and the
        // last error is ignored.
        etPassword.setOnFocusChangeListener { v, hasFocus ->
            if (!hasFocus && !checkCancel) {
                val password = CheckPassword1()
                password.userIdentityId = userParent.userIdentityId
                password.oldPassword = etPassword.getText().toString()
                userProfileViewModel?.checkPassword(password)?.subscribeOn(Schedulers.io())
                    ?.observeOn(AndroidSchedulers.mainThread())?.retry(2)?.subscribe({ response: CheckPasswordResponse ->
                        oldPasswordCheck = response.result!!
                        if (!response.result!!) {
                            showMessage(App.hashMap.get(resources.getString(R.string.youroldpasswordNotMatch))!!)
                        }
                    }, {})
            }
        }
        // Leaving the new-password or repeat field reruns the whole check in checkValidation.
        editPassword.setOnFocusChangeListener { v, hasFocus ->
            if (!hasFocus && !checkCancel) {
                checkValidation()
            }
        }
        editRepeatPassword.setOnFocusChangeListener { v, hasFocus ->
            if (!hasFocus && !checkCancel) {
                checkValidation()
            }
        }
        // Keeps Save in step with what is typed in the repeat field.
        editRepeatPassword.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // When the trimmed new text and the untrimmed repeat text are both empty, Save is
                // disabled. When the trimmed texts are equal, checkValidation runs and may enable
                // Save. Any other pair disables Save. Example: new "Abcdefg1" with repeat
                // "Abcdefg" stays disabled, and typing the final 1 makes them match and runs
                // checkValidation.
                if (editPassword.getText().toString().trim() == "" && editRepeatPassword.getText()
                        .toString() == ""
                ) {
                    txtSaveNewPassword.isEnabled = false
                    txtSaveNewPassword.alpha = 0.5f
                } else if (editPassword.getText().toString().trim() == editRepeatPassword.getText()
                        .toString().trim()
                ) {
                    checkValidation()
                } else {
                    txtSaveNewPassword.isEnabled = false
                    txtSaveNewPassword.alpha = 0.5f
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {}
        })
        // Rebuilds the requirement text on every change, colouring each rule #7CAE2C when met and
        // #F34D4D when not.
        editPassword.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val builder = StringBuilder(100)
                builder.append(App.hashMap.get(resources.getString(R.string.passwordShould)) as String?)
                // A length above 7 means at least eight characters. "Abc1234" (7) keeps the
                // failing colour, and "Abc12345" (8) switches.
                if (s!!.length > 7) {
                    builder.append("<font color=#7CAE2C> " + App.hashMap[resources.getString(R.string.characters8)] + " </font>")
                } else {
                    builder.append("<font color=#F34D4D> " + App.hashMap[resources.getString(R.string.characters8)] + " </font>")
                }
                builder.append(App.hashMap.get(resources.getString(R.string.inlengthwith)) as String?)
                // s.chars() yields each UTF-16 unit as an int, so a rule counts as met as soon as
                // any single character passes it.
                if (s.chars().anyMatch { Character.isUpperCase(it) }) {
                    builder.append(" <font color=#7CAE2C> " + App.hashMap[resources.getString(R.string.oneUpper)] + " </font>")
                } else {
                    builder.append(" <font color=#F34D4D> " + App.hashMap[resources.getString(R.string.oneUpper)] + " </font>")
                }
                builder.append(App.hashMap.get(resources.getString(R.string.andAtLeast)) as String?)
                if (s.chars().anyMatch { Character.isDigit(it) }) {
                    builder.append("<font color=#7CAE2C> " + App.hashMap[resources.getString(R.string.oneNumber)] + "</font>")
                } else {
                    builder.append("<font color=#F34D4D> " + App.hashMap[resources.getString(R.string.oneNumber)] + "</font>")
                }
                // Html.fromHtml parses the font tags into coloured spans.
                txtPasswordRequirement.text = Html.fromHtml(builder.toString())
            }

            override fun afterTextChanged(s: Editable?) {}
        })
        // Save starts disabled at half opacity. checkValidation is the only method here that
        // enables it.
        txtSaveNewPassword.isEnabled = false
        txtSaveNewPassword.alpha = 0.5f
        txtSaveNewPassword.setOnClickListener { changePassword() }
        return view
    }

    /**
     * Opens an edit screen in edit mode and passes the loaded userParent. It is used for the
     * insurance and card screens.
     */
    private fun startProfileEditIntent(cls: Class<*>?) {
        val intent = Intent(activity, cls)
        intent.putExtra("is_edit_mode", true)
        intent.putExtra("user_parent", userParent)
        startActivity(intent)
    }

    /**
     * Same as startProfileEditIntent, plus the App.NoProgress flag set to true. It is used for the
     * parent and clinician screens.
     */
    private fun startProfileEditIntentWithNoProgress(cls: Class<*>?) {
        val intent = Intent(activity, cls)
        intent.putExtra("is_edit_mode", true)
        intent.putExtra("user_parent", userParent)
        intent.putExtra(App.NoProgress, true)
        startActivity(intent)
    }

    /**
     * Runs on every return to the screen, so profile, card and login-info data are fetched again
     * after an edit screen closes.
     */
    override fun onResume() {
        super.onResume()
        getUserData()
        getCurrentCard()
        startChatFragment()
    }

    /**
     * Each call creates a new child fragment. replace removes whatever sits in the container under
     * the tag "MYLOGININFO". commit schedules the transaction rather than running it at once. The
     * activity's fragment manager is used, so the activity owns the child.
     */
    private fun startChatFragment() {
        parentProfileLoginInfoFragment = ParentProfileLoginInfoFragment()
        requireActivity().supportFragmentManager
            .beginTransaction()
            .replace(
                R.id.parentProfileLoginInfoFragment,
                parentProfileLoginInfoFragment!!,
                "MYLOGININFO"
            )
            .commit()
    }

    /**
     * Binds most of the views and their expand/collapse toggles, then starts the language request.
     * It must run before any label or listener code in onCreateView touches these fields.
     */
    private fun assignFields(view: View) {
        btnTest = view.findViewById(R.id.btnTest)
        bCloseSession = view.findViewById(R.id.bCloseSession)
        bEditParentInfo = view.findViewById(R.id.bEditParentInfo)
        bEditClinicianInfo = view.findViewById(R.id.bEditClinicianInfo)
        bEditInsuranceInfo = view.findViewById(R.id.bEditInsuranceInfo)
        bEditCreditCardInfo = view.findViewById(R.id.bEditCreditCardInfo)
        bDeleteCreditCardInfo = view.findViewById(R.id.bDeleteCreditCardInfo)
        bAddCreditCardInfo = view.findViewById(R.id.bAddCreditCardInfo)
        // The value fields are looked up as RobotoTextview and stored as TextView.
        txtParentName = view.findViewById<RobotoTextview>(R.id.txtNameField)
        txtParentPhone = view.findViewById<RobotoTextview>(R.id.txtMobileNumberField)
        txtParentAddress = view.findViewById<RobotoTextview>(R.id.txtAddressField)
        txtClinicianName = view.findViewById<RobotoTextview>(R.id.txtClinicianNameField)
        txtInsuranceCompanyName = view.findViewById<RobotoTextview>(R.id.txtProviderNameField)
        txtCreditCardName = view.findViewById<RobotoTextview>(R.id.txtNameOnCardField)
        txtCreditCardNumber = view.findViewById<RobotoTextview>(R.id.txtCreditCardField)
        txtCreditCardExpiration = view.findViewById<RobotoTextview>(R.id.txtExpirationField)
        txtLogin = view.findViewById(R.id.txtLogin)
        txtLanguage = view.findViewById(R.id.txtLanguage)
        txtRepeatPass = view.findViewById(R.id.txtRepeatPass)
        progressBar = view.findViewById(R.id.progressBar)
        txtOldPass = view.findViewById(R.id.txtOldPass)
        txtNewPass = view.findViewById(R.id.txtNewPass)
        ivLogin = view.findViewById(R.id.ivLogin)
        rlLoginPassword = view.findViewById(R.id.rlLoginPassword)
        clmain = view.findViewById(R.id.clmain)
        clmain1 = view.findViewById(R.id.clmain1)
        clmain2 = view.findViewById(R.id.clmain2)
        txtTitle = view.findViewById(R.id.txtTitle)
        txtProviderName = view.findViewById(R.id.txtProviderName)
        lblClinician = view.findViewById(R.id.lblClinician)
        insurance = view.findViewById(R.id.insurance)
        txtCradit = view.findViewById(R.id.txtCradit)
        txtName = view.findViewById(R.id.txtName)
        txtMobileNumber = view.findViewById(R.id.txtMobileNumber)
        txtAddress = view.findViewById(R.id.txtAddress)
        txtCardName = view.findViewById(R.id.txtCardName)
        layClinician = view.findViewById(R.id.layClinician)
        layLanguage = view.findViewById(R.id.layLanguage)
        rvLangeuge = view.findViewById(R.id.rvLangeuge)
        ivOpenClose = view.findViewById(R.id.ivOpenClose)
        ivOpenClose1 = view.findViewById(R.id.ivOpenClose1)
        ivOpenClose2 = view.findViewById(R.id.ivOpenClose2)
        ivOpenClose3 = view.findViewById(R.id.ivOpenClose3)
        ivLanguage = view.findViewById(R.id.ivLanguage)
        // Each arrow toggles one section between shown and GONE, using the up icon while the
        // section is shown and the down icon while it is hidden.
        ivOpenClose.setOnClickListener {
            if (clmain.isVisible) {
                ivOpenClose.setImageResource(R.drawable.ic_expand_down)
                clmain.isGone = true

            } else {
                ivOpenClose.setImageResource(R.drawable.ic_expand_up)
                clmain.isVisible = true

            }
        }
        ivOpenClose1.setOnClickListener {
            if (clmain1.isVisible) {
                ivOpenClose1.setImageResource(R.drawable.ic_expand_down)
                clmain1.isGone = true

            } else {
                ivOpenClose1.setImageResource(R.drawable.ic_expand_up)
                clmain1.isVisible = true

            }
        }
        ivOpenClose2.setOnClickListener {
            if (clmain2.isVisible) {
                ivOpenClose2.setImageResource(R.drawable.ic_expand_down)
                clmain2.isGone = true

            } else {
                ivOpenClose2.setImageResource(R.drawable.ic_expand_up)
                clmain2.isVisible = true

            }
        }
        ivOpenClose3.setOnClickListener {
            if (layClinician.isVisible) {
                ivOpenClose3.setImageResource(R.drawable.ic_expand_down)
                layClinician.isGone = true

            } else {
                ivOpenClose3.setImageResource(R.drawable.ic_expand_up)
                layClinician.isVisible = true

            }
        }
        ivLanguage.setOnClickListener {
            if (layLanguage.isVisible) {
                ivLanguage.setImageResource(R.drawable.ic_expand_down)
                layLanguage.isGone = true

            } else {
                ivLanguage.setImageResource(R.drawable.ic_expand_up)
                layLanguage.isVisible = true

            }
        }
        // Log out only posts CloseSession on the default EventBus. Whichever subscriber is
        // registered handles it.
        bCloseSession.setOnClickListener { EventBus.getDefault().post(CloseSession()) }
        // activity?.let skips the launch when the fragment is no longer attached.
        btnTest.setOnClickListener {
            activity?.let {
                it.startActivity(
                    Intent(
                        it,
                        EnableCamMicActivity::class.java
                    )
                )
            }
        }
        // Because it is called from here, the language list is requested again each time the view
        // is created.
        fetchApiLanguage()
    }

    /**
     * Fills the language list. The names keep the server order, so a row's position is also its
     * index in that response.
     */
    private fun fetchApiLanguage() {
        disposeBag.add(
            userListViewModel.getSupportedLanguages()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .retry(2)
                .subscribe({ it: List<GetSupportedLanguages> ->
                    val names = ArrayList<String>()
                    for (name in it) {
                        names.add(name.languageName!!)
                    }
                    // The saved number is a 1-based language id and 0 means none saved. Example:
                    // saved 3 selects position 2, and saved 0 selects position 0.
                    if (prefs!!.languages == 0) {
                        App.selectedPosition = 0
                    } else {
                        App.selectedPosition = prefs!!.languages - 1
                    }
                    // The adapter reports taps through listener, which turns the row position into
                    // a language id.
                    adapter = ProfileLanguageSettingAdapter(requireContext(), listener)
                    val mLayoutManager: RecyclerView.LayoutManager =
                        LinearLayoutManager(context, RecyclerView.VERTICAL, false)
                    rvLangeuge.layoutManager = mLayoutManager
                    rvLangeuge.itemAnimator = DefaultItemAnimator()
                    rvLangeuge.adapter = adapter
                    adapter.addAll(names)
                }, {})
        )
    }

    /**
     * The code treats list position p as language id p + 1, mirroring the minus one above.
     */
    private val listener = object : InviteItemClickListener {
        override fun onItemClick(data: Int) {
            // Example: tapping the third row (position 2) requests id 3, and the next load then
            // selects position 2.
            fetchApiLanguageById(data + 1)
        }
    }

    /**
     * Switches the app language. It saves the id, tells the server, refills the text table,
     * relabels this screen and notifies the bottom panel.
     */
    private fun fetchApiLanguageById(id: Int) {
        // The id is stored before any request, so later reads see the new language even if the
        // requests fail.
        App.prefs!!.languages = id
        App.LanguageId = id
        val language = SetPreferredLanguage()
        language.preferredLanguageId = java.lang.String.valueOf(App.LanguageId)
        // The preferred-language request is sent without being added to disposeBag, and both its
        // result and its error are ignored.
        userListViewModel.setPreferredLanguage(language)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .retry(2)
            .subscribe({},
                {})
        // The type values for the id arrive as typeName/typeValue pairs that feed App.hashMap.
        disposeBag.add(
            userListViewModel.getSupportedLanguageTypeValuesByLanguageId(id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .retry(2)
                .subscribe({
                    for (supportedLanguageTypeValuesClass in it) {
                        // Each pair overwrites the entry with the same key. Keys missing from the
                        // response keep their earlier text.
                        App.hashMap[supportedLanguageTypeValuesClass.typeName!!]  =
                            supportedLanguageTypeValuesClass.typeValue!!
                    }
                    // The whole table is stored as JSON in prefs, so the chosen texts remain
                    // available in later sessions.
                    val json = Gson().toJson(App.hashMap)
                    prefs!!.hashMapStore = json
                    // Relabels the same views as onCreateView, so a change in one block needs the
                    // same change in the other.
                    if (App.hashMap != null) {
                        btnTest.text =
                            java.lang.String.valueOf(App.hashMap.get(resources.getString(R.string.testAudioAndVideo)))
                                .uppercase(Locale.getDefault())
                        bCloseSession.text =
                            java.lang.String.valueOf(App.hashMap.get(resources.getString(R.string.logOut)))
                                .uppercase(Locale.getDefault())
                        txtTitle.text = App.hashMap.get(resources.getString(R.string.parentorGuardian)) as CharSequence?
                        lblClinician.text = App.hashMap.get(resources.getString(R.string.clinician)) as CharSequence?
                        insurance.text = App.hashMap.get(resources.getString(R.string.insurance)) as CharSequence?
                        txtCradit.text = App.hashMap.get(resources.getString(R.string.creditCardInfo)) as CharSequence?
                        bEditParentInfo.text =
                            java.lang.String.valueOf(App.hashMap.get(resources.getString(R.string.edit)))
                                .uppercase(Locale.getDefault())
                        bEditClinicianInfo.text =
                            java.lang.String.valueOf(App.hashMap.get(resources.getString(R.string.edit)))
                                .uppercase(Locale.getDefault())
                        bEditInsuranceInfo.text =
                            java.lang.String.valueOf(App.hashMap.get(resources.getString(R.string.edit)))
                                .uppercase(Locale.getDefault())
                        bEditCreditCardInfo.text =
                            java.lang.String.valueOf(App.hashMap.get(resources.getString(R.string.edit)))
                                .uppercase(Locale.getDefault())
                        bDeleteCreditCardInfo.text =
                            java.lang.String.valueOf(App.hashMap.get(resources.getString(R.string.delete)))
                                .uppercase(Locale.getDefault())
                        txtName.text =
                            java.lang.String.valueOf(App.hashMap.get(resources.getString(R.string.name)))
                                .uppercase(Locale.getDefault())
                        // Here txtClinicianName gets the loaded physician name instead of the name
                        // label.
                        txtClinicianName.text = userParent.physicianName.toString()
                        txtProviderName.text =
                            java.lang.String.valueOf(App.hashMap.get(resources.getString(R.string.providerName)))
                                .uppercase(Locale.getDefault())
                        txtMobileNumber.text =
                            java.lang.String.valueOf(App.hashMap.get(resources.getString(R.string.mobileNumber)))
                                .uppercase(Locale.getDefault())
                        txtAddress.text =
                            java.lang.String.valueOf(App.hashMap.get(resources.getString(R.string.address)))
                                .uppercase(Locale.getDefault())
                        bAddCreditCardInfo.text =
                            java.lang.String.valueOf(App.hashMap.get(resources.getString(R.string.addCard)))
                                .uppercase(Locale.getDefault())
                        txtCardName.text =
                            java.lang.String.valueOf(App.hashMap.get(resources.getString(R.string.nameOnCard)))
                                .uppercase(Locale.getDefault())
                        txtLogin.text =
                            java.lang.String.valueOf(App.hashMap[resources.getString(R.string.changeloginpassword)])
                        txtRepeatPass.text =
                            java.lang.String.valueOf(App.hashMap[resources.getString(R.string.repeatPasswordSmall)])
                        txtLanguage.text =
                            java.lang.String.valueOf(App.hashMap[resources.getString(R.string.languageSettings)])
                        txtOldPass.text =
                            java.lang.String.valueOf(App.hashMap[resources.getString(R.string.oldPasswordNew)])
                        txtNewPass.text =
                            java.lang.String.valueOf(App.hashMap[resources.getString(R.string.newPassword)])
                        etPassword.setHint(
                            java.lang.String.valueOf(
                                App.hashMap[resources.getString(
                                    R.string.enterOldPassword
                                )]
                            )
                        )
                        etNewPassword.setHint(
                            java.lang.String.valueOf(
                                App.hashMap[resources.getString(
                                    R.string.enterNewPassword
                                )]
                            )
                        )
                        etRepeatPassword.setHint(
                            java.lang.String.valueOf(
                                App.hashMap[resources.getString(
                                    R.string.enterRepeatPassword
                                )]
                            )
                        )
                        txtCancel.text =
                            java.lang.String.valueOf(App.hashMap.get(resources.getString(R.string.cancel)))
                                .uppercase(Locale.getDefault())
                        txtSaveNewPassword.text =
                            java.lang.String.valueOf(App.hashMap[resources.getString(R.string.saveNewPassword)])
                        // The requirement text is reset with every rule in the failing colour,
                        // whatever the new-password field holds.
                        txtPasswordRequirement.text = Html.fromHtml(
                            (App.hashMap.get(resources.getString(R.string.passwordShould)) as String?
                                    + " <font color=#F34D4D> " + App.hashMap.get(resources.getString(R.string.characters8)) as String? +
                                    "</font> " + App.hashMap.get(resources.getString(R.string.inlengthwith)) as String? +
                                    " <font color=#F34D4D> " + App.hashMap.get(resources.getString(R.string.oneUpper)) as String? +
                                    " </font>, " + App.hashMap.get(resources.getString(R.string.andAtLeast)) as String? +
                                    " <font color=#F34D4D> " + App.hashMap.get(resources.getString(R.string.oneNumber)) as String? +
                                    "</font>")
                        )
                        // The child fragment is recreated and the card is reloaded so they show
                        // the new language, and the App.BOTTOM_PANEL broadcast reaches any
                        // receiver registered for it.
                        startChatFragment()
                        getCurrentCard()
                        val intent = Intent(App.BOTTOM_PANEL)
                        requireContext().sendBroadcast(
                            intent
                        )
                    }
                }, {})
        )
        // Runs as soon as the requests above are subscribed, without waiting for their results.
        App.complaintRepository.getAllAndSaveThem()
    }

    /**
     * Shows a dialog with a single button that dismisses it. The title and button texts come from
     * App.hashMap, and !! throws if either key is missing.
     */
    private fun showMessage(message: String, closeSession: Boolean = false) {
        AlertDialog.Builder(context)
            .setTitle(App.hashMap.get(resources.getString(R.string.info))!!)
            .setMessage(message)
            .setPositiveButton(
                App.hashMap.get(resources.getString(R.string.okayNew))!!
            ) { di: DialogInterface, i: Int -> di.dismiss() }
            .create()
            .show()
    }

    /**
     * Holds the last result of either old-password check. It stays false until a check succeeds.
     */
    var oldPasswordCheck = false
    /**
     * Runs the new-password rules in order and stops at the first failure. It enables Save only
     * after every rule passes and the repeat field is filled.
     */
    private fun checkValidation() {
        val password = CheckPassword1()
        password.userIdentityId = userParent.userIdentityId
        password.oldPassword = etPassword.getText().toString()
        // Starts another server check. Its result arrives later on the main thread and only
        // updates oldPasswordCheck and the dialog.
        userProfileViewModel?.checkPassword(password)?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())?.retry(2)?.subscribe({ response: CheckPasswordResponse ->
                oldPasswordCheck = response.result!!
                if (!response.result!!) {
                    showMessage(App.hashMap.get(resources.getString(R.string.youroldpasswordNotMatch))!!)
                }
            }, {})
        // This test reads oldPasswordCheck as it stands right now, which is the result of a check
        // that has already completed.
        if (!oldPasswordCheck) {
            return
        }
        // The rules test the trimmed text, so surrounding spaces count neither toward the length
        // nor toward the other rules.
        val pw = etNewPassword.getText().toString().trim()

        //New password must not be blank
        if (pw.isBlank()) {
            // All four rule failures show the same message and return without changing the Save
            // button.
            showMessage(App.hashMap.get(resources.getString(R.string.notMetPasswordRequirementMessage))!!)
            return
        }

        //Password Should Contain 8 Characters
        if (pw.length < 8) {
            showMessage(App.hashMap.get(resources.getString(R.string.notMetPasswordRequirementMessage))!!)
            return
        }

        //Password Should Contain Uppercase Letter
        if (!pw.chars().anyMatch { Character.isUpperCase(it) }) {
            showMessage(App.hashMap.get(resources.getString(R.string.notMetPasswordRequirementMessage))!!)
            return
        }

        //Password Should Contain Number
        if (!pw.chars().anyMatch { Character.isDigit(it) }) {
            showMessage(App.hashMap.get(resources.getString(R.string.notMetPasswordRequirementMessage))!!)
            return
        }

        //Check for Repeat Password
        val pwRepeat = etRepeatPassword.getText().toString().trim()
        // A blank repeat field returns without a message, so Save keeps its current state.
        if (pwRepeat.isBlank()) {
            return
        }

        //Enable saving only when the old password was confirmed
        if (oldPasswordCheck) {
            txtSaveNewPassword.isEnabled = true
            txtSaveNewPassword.alpha = 1.0f
        } else {
            txtSaveNewPassword.isEnabled = false
            txtSaveNewPassword.alpha = 0.5f
            showMessage(App.hashMap.get(resources.getString(R.string.youroldpasswordNotMatch))!!)
            return
        }
    }

    /**
     * Validates locally, then sends the change. The progress bar is shown first and hidden on
     * every exit path.
     */
    private fun changePassword() {
        progressBar.isVisible = true

        //Check New and Repeat Password is Same
        val pw = etNewPassword.getText().toString().trim()
        val pwr = etRepeatPassword.getText().toString().trim()
        // The checks run in order: old password present, new password differs from old, and new
        // password equals repeat. All compare trimmed text.
        if (etPassword.getText().toString().trim().isBlank()) {
            showMessage(App.hashMap.get(resources.getString(R.string.pleaseenteroldpassword))!!)
            progressBar.isGone = true
            return
        }
        // Example: old "Abc12345" with new "Abc12345" is rejected here before the repeat field is
        // compared.
        if (pw == etPassword.getText().toString().trim()) {
            showMessage(App.hashMap.get(resources.getString(R.string.newpasswordcannotbesameascurrent))!!)
            progressBar.isGone = true
            return
        } else if (pw != pwr) {
            showMessage(App.hashMap.get(resources.getString(R.string.newPasswordAndPasswordNotSameEye))!!)
            progressBar.isGone = true
            return
        }
        // The request carries the field text as typed, while the checks above compare trimmed
        // text.
        val password = ChangePassword1()
        password.userIdentityId = userParent.userIdentityId
        password.oldPassword = etPassword.getText().toString()
        password.newPassword = etNewPassword.getText().toString()
        // retry(2) resubscribes after an error, which sends the change request up to two more
        // times.
        userProfileViewModel?.changePassword(password)?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())?.retry(2)?.subscribe({ response: CheckPasswordResponse ->
                progressBar.isGone = true
                if (response.result!!) {
                    // On success the fields are reset the same way Cancel does, including setting
                    // checkCancel so clearing the fields triggers no checks.
                    checkCancel = true
                    txtSaveNewPassword.isEnabled = false
                    txtSaveNewPassword.alpha = 0.5f
                    etPassword.setText("")
                    editPassword.setText("")
                    editRepeatPassword.setText("")
                    if (rlLoginPassword.isVisible) {
                        ivLogin.setImageResource(R.drawable.ic_expand_down)
                        rlLoginPassword.isGone = true
                    } else {
                        ivLogin.setImageResource(R.drawable.ic_expand_up)
                        rlLoginPassword.isVisible = true
                    }
                    showMessage(
                        (App.hashMap.get(resources.getString(R.string.passwordChangeSuccessfully)))!!
                    )
                } else
                    showMessage(App.hashMap.get(resources.getString(R.string.youroldpasswordNotMatch))!!)
            }, { t: Throwable? ->
                progressBar.isGone = true
                // The error path shows the same mismatch message as a false result.
                showMessage(App.hashMap.get(resources.getString(R.string.youroldpasswordNotMatch))!!)
            })
    }

    /**
     * Shows either the saved card or the add button. The isAdded guard drops a response that
     * arrives after the fragment has left its activity.
     */
    private fun getCurrentCard() {
        userProfileViewModel?.getCurrentCardFromApi()
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.retry(2)
            ?.subscribe({ card: CurrentCard ->
                if (!isAdded) return@subscribe
                // A null or blank card name means no card: the no-billing text is shown, Edit and
                // Delete are hidden and Add is shown.
                if (card.cardName.isNullOrBlank()) {
                    txtCreditCardName.text = App.hashMap.get(resources.getString(R.string.nobillinginfo)) as CharSequence?
                    bEditCreditCardInfo?.isGone = true
                    bDeleteCreditCardInfo?.isGone = true
                    bAddCreditCardInfo?.isVisible = true
                } else {
                    // INVISIBLE keeps the Add button's layout space, whereas GONE would release
                    // it.
                    bAddCreditCardInfo.visibility = View.INVISIBLE
                    bEditCreditCardInfo?.isVisible = true
                    bDeleteCreditCardInfo?.isVisible = true
                    txtCreditCardName.text = card.cardName
                    // Only the part held in cardCC is shown after a fixed mask. Example: cardCC
                    // "1234" shows "**** **** **** 1234".
                    txtCreditCardNumber.text = "**** **** **** " + card.cardCC
                    txtCreditCardExpiration.text = card.cardExpiration
                }
            }, { t: Throwable? ->
                progressBar.isGone = true
                // On error, Edit and Delete are hidden and Add keeps whatever visibility it had.
                bEditCreditCardInfo?.isGone = true
                bDeleteCreditCardInfo?.isGone = true
            })
    }

    /**
     * Deletes the card on the server, then resets the card fields locally if the server reports
     * success.
     */
    private fun deleteCurrentCard() {
        progressBar.isVisible = true
        userProfileViewModel?.deleteCurrentCardFromApi()
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.retry(2)
            ?.subscribe({ b: Boolean? ->
                progressBar.isGone = true
                // A true result clears the card texts and shows Add. The !! throws if the result
                // is null.
                if (b!!) {
                    bAddCreditCardInfo?.isVisible = true
                    Toast.makeText(context, App.hashMap.get(resources.getString(R.string.cardDeletesuccessfully)) as String?,Toast.LENGTH_SHORT).show()
                    txtCreditCardName.text = App.hashMap.get(resources.getString(R.string.nobillinginfo)) as CharSequence?
                    txtCreditCardNumber.text = ""
                    txtCreditCardExpiration.text = ""
                    bEditCreditCardInfo?.isGone = true
                    bDeleteCreditCardInfo?.isGone = true
                } else {
                    // A false result leaves the card shown and only shows the message stored under
                    // withinthelast7days.
                    Toast.makeText(context, App.hashMap.get(resources.getString(R.string.withinthelast7days)) as String?,Toast.LENGTH_SHORT).show()
                }
            }, { t: Throwable? ->
                progressBar.isGone = true
            })
    }

    /**
     * Loads the parent profile and then the provider list, filling the profile fields only after
     * both requests succeed.
     */
    private fun getUserData() {
        progressBar.isVisible = true

        //dont let the users touch the screen until get these info from api (to prevent  null pointer -->npe)
        requireActivity().window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )
        // The screen stays untouchable until the nested provider request succeeds or a request
        // fails, because the click handlers read userParent and would otherwise send the empty
        // default UserParent. The flag is cleared inside the provider success handler, at line
        // 880, and in the two error handlers below, which also hide the progress bar.
        userProfileViewModel?.getUserData()
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe({ parent: UserParent ->
                if (!isAdded) return@subscribe
                // userParent is set before the provider request, so the edit intents carry the
                // loaded data even if that request fails.
                userParent = parent
                // The provider request is nested, so it starts only after the profile has arrived.
                userProfileViewModel
                    ?.getUserParentProviders()
                    ?.subscribeOn(Schedulers.io())
                    ?.observeOn(AndroidSchedulers.mainThread())
                    ?.subscribe({
                        requireActivity().window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                        progressBar.isGone = true
                        // An empty list shows the clinician label and sections, and a null or
                        // non-empty list hides them. Example: zero providers makes all three
                        // visible.
                        if (it != null && it.isEmpty()) {
                            view?.findViewById<TextView>(R.id.lblClinician)?.visibility = View.VISIBLE
                            view?.findViewById<RelativeLayout>(R.id.rlmain)?.visibility = View.VISIBLE
                            view?.findViewById<ConstraintLayout>(R.id.layClinician)?.visibility = View.VISIBLE
                        } else {
                            view?.findViewById<TextView>(R.id.lblClinician)?.visibility = View.GONE
                            view?.findViewById<RelativeLayout>(R.id.rlmain)?.visibility = View.GONE
                            view?.findViewById<ConstraintLayout>(R.id.layClinician)?.visibility = View.GONE
                        }
                        // layClinician is then collapsed in every case, after the branch above has
                        // set its visibility.
                        layClinician?.isGone = true;
                        txtParentName?.text = parent.firstName + " " + parent.lastName
                        parent.phone?.let {
                            // Formats a ten-digit number with optional brackets, dashes, dots or
                            // spaces. Example: "555.123.4567" becomes "(555) 123-4567", and text
                            // that does not match is shown unchanged.
                            val pattern = Pattern.compile("^\\(?([0-9]{3})\\)?[-.\\s]?([0-9]{3})[-.\\s]?([0-9]{4})$")
                            txtParentPhone?.text = pattern.matcher(it).replaceFirst("($1) $2-$3")
                        }
                        // toString on a null value gives the text "null", so a missing address or
                        // physician name shows that word.
                        txtParentAddress?.text = parent.address.toString()
                        txtClinicianName?.text = parent.physicianName.toString()
                        // A missing insurance name becomes empty text.
                        val insuranceName = parent.subscriberInsuranceName ?: ""
                        txtInsuranceCompanyName?.text = insuranceName.toString()
                    }, {
                        // On failure of either request, the touch block and progress bar are
                        // cleared, and the profile fields keep their previous text.
                        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                        progressBar.isGone = true
                    })
            }, { throwable: Throwable? ->
                activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                progressBar.isGone = true
            })
    }

    /**
     * checkCancel lives in the companion object, so every instance of this fragment shares one
     * value.
     */
    companion object {
        var checkCancel = false
    }
}
