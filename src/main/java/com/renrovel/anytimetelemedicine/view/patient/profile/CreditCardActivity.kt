/*
 * Shows a form for a payment card and saves it through CurrentCardViewModel, either as a new card
 * or as an update to the stored one. onCreate links the compound views' edit texts and sets up the
 * expiration field. Unless App.isAddOrDelete is set, it also fetches the current card, and
 * populateData fills the form and records cardId. saveCard takes the update path when cardId is
 * non-empty and the new-card path when it is empty. Network calls run on the io scheduler and
 * report on the main thread, and they are held in disposable. onDestroy clears those calls and any
 * pending handler callbacks. Visible labels are read from App.hashMap, keyed by resource strings.
 */
package com.renrovel.anytimetelemedicine.view.patient.profile

import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import com.renrovel.anytimetelemedicine.App
import com.renrovel.anytimetelemedicine.R
import com.renrovel.anytimetelemedicine.repository.model.CurrentCard
import com.renrovel.anytimetelemedicine.utilities.CustomCompoundEditText
import com.renrovel.anytimetelemedicine.viewmodel.CurrentCardViewModel
import com.crashlytics.android.Crashlytics
import com.google.android.material.snackbar.Snackbar
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import org.json.JSONException
import org.json.JSONObject
import retrofit2.HttpException
import java.util.Calendar
import java.util.Date
import java.util.regex.Pattern

class CreditCardActivity : AppCompatActivity() {

    /**
     * Holds every network subscription so onDestroy can dispose them all at once. That stops
     * callbacks from touching views after the screen is gone.
     */
    private val disposable = CompositeDisposable()

    /**
     * The last expiration text seen by onTextChanged. The DEL key listener restores it when the
     * field holds more than two characters.
     */
    private lateinit var tempDate : String

    lateinit var etNameCard: EditText
    lateinit var etNumberCard: EditText
    lateinit var etCCV: EditText
    lateinit var etExpiration: EditText
    lateinit var etZip: EditText
    lateinit var txtTitle: TextView
    private val bClose by lazy { findViewById<ImageView>(R.id.bClose) }
    private val registrationFabCenter by lazy { findViewById<Button>(R.id.registrationFabCenter) }
    private val ccIndeterminateBar by lazy { findViewById<ProgressBar>(R.id.ccIndeterminateBar) }
    private val scrollFooter by lazy { findViewById<ConstraintLayout>(R.id.scrollFooter) }
    private val compoundSubscriberName by lazy { findViewById<CustomCompoundEditText>(R.id.compoundSubscriberName) }
    private val compoundSubscriberDao by lazy { findViewById<CustomCompoundEditText>(R.id.compoundSubscriberDao) }
    private val compoundCompanyName by lazy { findViewById<CustomCompoundEditText>(R.id.compoundCompanyName) }
    private val compoundSubscriberId by lazy { findViewById<CustomCompoundEditText>(R.id.compoundSubscriberId) }
    private val compoundSubscriberGroup by lazy { findViewById<CustomCompoundEditText>(R.id.compoundSubscriberGroup) }

    private lateinit var currentCardViewModel: CurrentCardViewModel

    /**
     * Empty until populateData stores the fetched card's id. saveCard uses it to choose between
     * the update path and the new-card path.
     */
    var cardId: String = ""
    var currentCard: CurrentCard  = CurrentCard()
    /**
     * Created in onCreate and used to delay finish() after a successful save. onDestroy removes
     * its pending callbacks.
     */
    lateinit var handler: Handler

    //****************************************************************************************
    //region Activity Lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_credit_card)
        handler = Handler()
        // The view model comes from App's factory and is scoped to this activity's viewModelStore.
        currentCardViewModel = ViewModelProvider(viewModelStore, App.injectCurrentCardViewModelFactory()).get(CurrentCardViewModel::class.java)
        // Must run before setupExpirationField and populateData, because both use the lateinit
        // edit texts assigned here.
        getEditTexts()
        setupExpirationField()

        // When the flag is false, the stored card is fetched so it can be edited. Otherwise the
        // form starts empty for a new card.
        if (!App.isAddOrDelete) {
            getCurrentCreditCard()
        }

        registrationFabCenter.setOnClickListener { saveCard() }

        bClose.setOnClickListener { finish() }

        // Titles are replaced only when App.hashMap exists. Each value is looked up with a
        // resource string as the key and shown in upper case.
        if(App.hashMap != null){
            txtTitle.text = App.hashMap!![resources.getString(R.string.creditCardInfo)].toString().toUpperCase()
            compoundSubscriberName.textViewTitle.text = App.hashMap!![resources.getString(R.string.nameOnCard)].toString().toUpperCase()
            compoundSubscriberDao.textViewTitle.text = App.hashMap!![resources.getString(R.string.creditCardNumber)].toString().toUpperCase()
            // The format hint is added because validateDateFormat accepts only two-digit month,
            // slash, four-digit year.
            compoundSubscriberId.textViewTitle.text = App.hashMap!![resources.getString(R.string.expirationDate)].toString().toUpperCase()+"(MM/YYYY)"
            compoundSubscriberGroup.textViewTitle.text = App.hashMap!![resources.getString(R.string.billingZip)].toString().toUpperCase()
            registrationFabCenter.text =  App.hashMap!![resources.getString(R.string.save)].toString().toUpperCase()
        }
    }

    private fun setupExpirationField() {
        // Seven characters is exactly the length of MM/YYYY, such as 07 plus a slash plus four
        // year digits.
        etExpiration.filters = Array<InputFilter>(1) { InputFilter.LengthFilter(7) }

        etExpiration.isCursorVisible = false

        etExpiration.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                etExpiration.post {
                    etExpiration.setSelection(etExpiration.text.length - etExpiration.length())
                    etExpiration.isCursorVisible = true
                }
            } else {
                etExpiration.isCursorVisible = false
            }
        }

        etExpiration.setSelection(etExpiration.text.toString().length)

        // Returning false lets the EditText still apply the key after this listener runs. For
        // example, "12" is cut to "1" here. Text longer than two characters is first reset to
        // tempDate, and then the normal delete removes one character from it.
        etExpiration.setOnKeyListener { _, keyCode, _ ->
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                if (etExpiration.length() == 2) {
                    etExpiration.setText("${etExpiration.text.subSequence(0, 1)}")
                }
                if (etExpiration.length() > 2) {
                    etExpiration.setText(tempDate)
                }
            }
            false
        }

        etExpiration.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            // setText inside this callback calls it again with the new text, so each branch must
            // also accept the text it just wrote. For example, after "12" becomes "12/", the
            // second pass has length 3 and a slash, so it only moves the cursor.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                tempDate = s.toString()
                if (s.isNotEmpty()) {
                    // A single first digit above 1 cannot start a valid month. Typing "2" clears
                    // the field, while typing "1" or "0" is kept.
                    if (s.length == 1 && etExpiration.text.toString().toInt() > 1) {
                        Toast.makeText(applicationContext, "Please enter month 01 to 12", Toast.LENGTH_LONG).show()
                        etExpiration.setText("")
                    } else if (s.length == 2 && etExpiration.text.toString().toInt() > 12) {
                        Toast.makeText(applicationContext, "Please enter month 01 to 12", Toast.LENGTH_LONG).show()
                        etExpiration.setText("")
                    } else if (s.length == 2 && before == 0) {
                        etExpiration.setText("${s}/")
                        etExpiration.setSelection(etExpiration.text.toString().length)
                    } else {
                        // Text of three or more characters with no slash splits into a single
                        // piece, so the slash is inserted after its first two digits.
                        if(s.length >= 3 && !s.contains("/")){
                            val date = s.split("/")
                            val d0 = date[0].substring(0,2)
                            etExpiration.setText("$d0/${date[0].substring(2)}")
                        }else if(s.length >= 4) {
                            // The fourth character is a slash, as in "12//". The text is rebuilt
                            // from the first two digits and the piece after the first slash, so
                            // "12//" becomes "12/".
                            val slash = s.substring(3,4)
                            if(slash == "/"){
                                val date = s.split("/")
                                val d0 = date[0].substring(0,2)
                                etExpiration.setText("$d0/${date[1]}")
                            }
                        }
                        etExpiration.setSelection(etExpiration.text.toString().length)
                    }
                }
            }
            override fun afterTextChanged(p0: Editable?) {}
        })
    }

    //endregion

    //****************************************************************************************
    //region private Methods

    private fun showValidationMessage(message: String) {
        // The dialog cannot be dismissed by tapping outside it. Its title and button text come
        // from App.hashMap, so both keys must be present there.
        AlertDialog.Builder(this)
                .setTitle(App.hashMap!![resources.getString(R.string.info)]!!)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(App.hashMap!![resources.getString(R.string.okayNew)]!!) { dialog, _ ->
                    dialog.dismiss()
                }
                .create()
                .show()
    }

    /**
     * Checks run in order and stop at the first failure, so the user sees one message at a time.
     * The zip must be exactly five characters, and the characters themselves are not checked.
     */
    private fun validateData(): Boolean {

        if (etNameCard.text.toString().isEmpty()) {
            showValidationMessage(App.hashMap!![resources.getString(R.string.pleaseenteravalidname)]!!)
            return false
        }

        if (etNumberCard.text.toString().isEmpty()) {
            showValidationMessage(App.hashMap!![resources.getString(R.string.pleaseentervalidcreditcardnumber)]!!)
            return false
        }

        if (etCCV.text.toString().isEmpty()) {
            showValidationMessage(App.hashMap!![resources.getString(R.string.pleaseentervalidCCV)]!!)
            return false
        }

        if (etExpiration.text.toString().isEmpty() || !validateDateFormat(etExpiration.text.toString())) {
            showValidationMessage(App.hashMap!![resources.getString(R.string.pleaseentervalidexpirationdate)]!!)
            return false
        }

        if (etZip.text.toString().length != 5) {
            showValidationMessage(App.hashMap!![resources.getString(R.string.pleaseentervalidbillingzip)]!!)
            return false
        }

        return true
    }

    /**
     * Same checks as validateData, but without the card number and CCV. populateData disables
     * those two fields and fills them with masked text when editing a stored card.
     */
    private fun validateDataUpdate(): Boolean {
        if (etNameCard.text.toString().isEmpty()) {
            showValidationMessage(App.hashMap!![resources.getString(R.string.pleaseenteravalidname)]!!)
            return false
        }

        if (etExpiration.text.toString().isEmpty() || !validateDateFormat(etExpiration.text.toString())) {
            showValidationMessage(App.hashMap!![resources.getString(R.string.pleaseentervalidexpirationdate)]!!)
            return false
        }

        if (etZip.text.toString().length != 5) {
            showValidationMessage(App.hashMap!![resources.getString(R.string.pleaseentervalidbillingzip)]!!)
            return false
        }
        return true
    }

    /**
     * A one-digit month is padded first, so "7/" followed by four digits becomes "07/" followed by
     * them. The date is then checked against the current month and year. A past year fails, and a
     * month outside 1 to 12 fails. A month equal to or earlier than the current month in the
     * current year also fails. A year more than twenty years ahead fails too.
     */
    private fun validateDateFormat(value1: String): Boolean {

        var value = value1
        if(value1.split("/")[0].length <= 1){
            value = "0$value"
        }

        val regex = "\\d{2}/\\d{4}"
        val p = Pattern.compile(regex)

        if (!value.matches(p.toRegex())) {
            return false
        }

        var cal = Calendar.getInstance()
        cal.time = Date()
        val month = cal.get(Calendar.MONTH) + 1
        val year = cal.get(Calendar.YEAR)


        // Index 2 is the slash, so the month is characters 0 to 1 and the year is everything after
        // index 3.
        val txtMonth = value!!.substring(0,2)
        val txtYear = value!!.substring(3)

        if(txtYear.toInt() < (year)){
            return false
        }

        if((txtMonth.toInt() < 1) || txtMonth.toInt() > 12){
            return false
        }

        if((txtYear.toInt() == (year)) && txtMonth.toInt() <= month){
            return false
        }

        if((txtYear.toInt() > year + 20)){
            return false
        }

        return true
    }

    /**
     * The compound views are matched to card fields as assigned here, whatever their ids suggest.
     * For example, compoundSubscriberDao holds the card number and compoundCompanyName holds the
     * CCV.
     */
    private fun getEditTexts() {
        etNameCard = compoundSubscriberName.editText
        etNumberCard = compoundSubscriberDao.editText
        etCCV = compoundCompanyName.editText
        etExpiration = compoundSubscriberId.editText
        etZip = compoundSubscriberGroup.editText
        txtTitle = findViewById(R.id.txtTitle)
    }

    private fun saveCard() {
        currentCard.cardId = cardId

        // A non-empty cardId means a stored card was loaded, so it is updated. The update path
        // always marks the card as preferred payment.
        if(currentCard.cardId!!.isNotEmpty()){
        if (!validateDataUpdate()) return
        fetchFields()
        currentCard.storeAsPreferredPayment = true
        // Hiding the footer removes the save button, so a second request cannot be started while
        // this one runs. The error path shows the footer again.
        ccIndeterminateBar.visibility = View.VISIBLE
        scrollFooter.visibility = View.GONE
        disposable.add(currentCardViewModel.saveUpdateCreditCard(currentCard)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .retry(2)
            .subscribe(
                {
                    ccIndeterminateBar.visibility = View.GONE
                    Snackbar.make(scrollFooter, App.hashMap!![resources.getString(R.string.dataSaved)]!!, Snackbar.LENGTH_LONG).show()
                    // The delay leaves time for the snackbar to be seen before the screen closes.
                    handler.postDelayed({ finish() }, 1500)
                },
                {
                    ccIndeterminateBar.visibility = View.GONE
                    scrollFooter.visibility = View.VISIBLE
                    showValidationMessage(App.hashMap!![resources.getString(R.string.somethingwentwrong)]!!)
                }
            )
        )
    }
    else{
        if (!validateData()) return
        fetchFields()
        currentCard.storeAsPreferredPayment = true
        // An empty id marks the request as a new card, whatever value the field held before.
        currentCard.cardId = ""
        ccIndeterminateBar.visibility = View.VISIBLE
        scrollFooter.visibility = View.GONE
        disposable.add(currentCardViewModel.saveNewCreditCard(currentCard)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .retry(2)
                .subscribe(

                        {
                            ccIndeterminateBar.visibility = View.GONE
                            Snackbar.make(scrollFooter, App.hashMap!![resources.getString(R.string.dataSaved)]!!, Snackbar.LENGTH_LONG).show()
                            handler.postDelayed({ finish() }, 1500)
                        },
                        {
                            ccIndeterminateBar.visibility = View.GONE
                            scrollFooter.visibility = View.VISIBLE
                            val error = it as? HttpException
                            if (error != null){
                                // For a 400 response, the body is parsed as JSON and its "Message"
                                // string is shown to the user. A body that is not valid JSON falls
                                // back to the generic message.
                                if(error.code() == 400){
                                    val responseErrorObject  = error.response()
                                    if(responseErrorObject != null) {
                                        val errorBody = responseErrorObject.errorBody()
                                        if (errorBody != null) {
                                            try {
                                                val jObject = JSONObject(errorBody.string())
                                                val messageError = jObject.getString("Message")
                                                showValidationMessage(messageError)
                                            } catch (e: JSONException) {
                                                showValidationMessage(App.hashMap!![resources.getString(R.string.somethingwentwrong)]!!)
                                            }
                                        }
                                    }
                                }
                                else{
                                    showValidationMessage(App.hashMap!![resources.getString(R.string.somethingwentwrong)]!!)
                                }
                            }
                            if (error == null){
                                showValidationMessage(App.hashMap!![resources.getString(R.string.somethingwentwrong)]!!)
                            }
                        }
                )
        )
       }
    }

    /**
     * Copies the form into currentCard just before a save. It runs only after validation has
     * passed.
     */
    private fun fetchFields() {
        currentCard.cardName = etNameCard.text.toString()
        currentCard.cardCC = etNumberCard.text.toString()
        // A masked CCV is sent back as the "pass" placeholder
        if (etCCV.text.toString() == "***")
            currentCard.cardCCV = "pass"
        else
            currentCard.cardCCV = etCCV.text.toString()
        currentCard.cardExpiration = etExpiration.text.toString()
        currentCard.cardBillingZip = etZip.text.toString()
    }

    private fun getCurrentCreditCard() {
        ccIndeterminateBar.visibility = View.VISIBLE
        disposable.add(currentCardViewModel.getCurrentCardFromApi()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .retry(2)
                .subscribe(
                        {
                           // A card without a name or id is treated as none: the form stays empty
                           // for a new card, and the progress bar is hidden.
                           if (it.cardName.isNullOrBlank() || it.cardId.isNullOrBlank()) {
                                ccIndeterminateBar.visibility = View.GONE
                                return@subscribe
                           }
                         populateData(it)
                         ccIndeterminateBar.visibility = View.GONE
                        },
                        {
                            // A failed fetch is logged to Crashlytics, and the form stays empty.
                            Crashlytics.logException(it)
                            ccIndeterminateBar.visibility = View.GONE
                        }
                )
        )
    }

    private fun populateData(currentCard: CurrentCard) {
        // Storing the id here is what makes saveCard send an update instead of creating a new
        // card.
        cardId = currentCard.cardId!!
        etNameCard.setText(currentCard.cardName)
        // Twelve asterisks are put before whatever cardCC the server returns. The field is
        // disabled and dimmed so the masked value cannot be edited.
        etNumberCard.setText("************" + currentCard.cardCC)
        etNumberCard.isEnabled = false
        etNumberCard.alpha = 0.5f
        if(currentCard.cardCCV.equals("pass"))
        etCCV.setText("***")
        else
        etCCV.setText(currentCard.cardCCV)
        etCCV.isEnabled = false
        etCCV.alpha = 0.5f
        // An expiry shorter than seven characters gets a leading zero, so a value like "7/" plus a
        // year is shown as "07/" plus the year. This matches the form that validateDateFormat
        // expects.
        if (currentCard.cardExpiration!!.length < 7){
            etExpiration.setText("0"+currentCard.cardExpiration)
        }else{
            etExpiration.setText(currentCard.cardExpiration)
        }

        etZip.setText(currentCard.cardBillingZip)
    }

    //endregion

    //****************************************************************************************
    //region Override Methods

    override fun onDestroy() {
        // Disposing first stops pending results from updating views. Removing handler callbacks
        // cancels any delayed finish() that has not run yet.
        disposable.dispose()
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
    //endregion
}
