/*
 * Shows the patient's stored credit card before a visit call and lets them enter a replacement
 * card or cancel the visit. On start the card is fetched through CurrentCardViewModel; a usable
 * card reveals the call button, and a missing one switches the form into edit mode. One button,
 * ccBtnCall, saves a new card in edit mode and starts the call otherwise. After a save succeeds,
 * edit mode is left and the card is fetched again, which shows the call button. All network work
 * runs on the io scheduler and is observed on the main thread, and onDestroy disposes the shared
 * CompositeDisposable.
 */
package com.renrovel.anytimetelemedicine.view.patient.visit

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider

import com.renrovel.anytimetelemedicine.App
import com.renrovel.anytimetelemedicine.R
import com.renrovel.anytimetelemedicine.databinding.ActivityCurrentCardBinding
import com.renrovel.anytimetelemedicine.repository.model.CurrentCard
import com.renrovel.anytimetelemedicine.repository.model.Visit
import com.renrovel.anytimetelemedicine.util.getLocalDateTimeInUtc
import com.renrovel.anytimetelemedicine.util.custom_ui.OpenSansTextView
import com.renrovel.anytimetelemedicine.util.custom_ui.RobotoTextview
import com.renrovel.anytimetelemedicine.viewmodel.CurrentCardViewModel
import com.crashlytics.android.Crashlytics
import com.google.android.material.snackbar.Snackbar

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.regex.Pattern

import org.json.JSONException
import org.json.JSONObject

import retrofit2.HttpException

class CurrentCardActivity : AppCompatActivity() {
  private lateinit var binding: ActivityCurrentCardBinding
  private lateinit var currentCardViewModel: CurrentCardViewModel

  /**
   * Holds the card fetch and card save subscriptions so that onDestroy can drop their callbacks
   * once the activity is gone. The visit cancel subscription is not added here.
   */
  private val disposable: CompositeDisposable = CompositeDisposable()
  private lateinit var visit: Visit
  /**
   * Decides what ccBtnCall does. Only enableEditMode sets it to true and only disableEditMode sets
   * it to false, so it matches whichever form the screen is showing.
   */
  private var isInEditMode = false

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    binding = DataBindingUtil.setContentView(this, R.layout.activity_current_card)

    currentCardViewModel = ViewModelProvider(
        viewModelStore, App.injectCurrentCardViewModelFactory())[CurrentCardViewModel::class.java]

    // The cast throws if the "VISIT" extra is missing or null, so a caller must always pass a
    // Visit.
    visit = intent?.extras?.getSerializable("VISIT") as Visit

    // Stays hidden until getCurrentCreditCard gets a card with a name and an id, or until edit
    // mode shows it for saving.
    findViewById<Button>(R.id.ccBtnCall).visibility = View.GONE

    findViewById<Button>(R.id.ccBtnCall).setOnClickListener {
      if (isInEditMode) saveNewCreditCard()
      else updateVisitAndStartCall()
    }

    findViewById<Button>(R.id.bEditCreditCardInfo).setOnClickListener { enableEditMode() }

    getCurrentCreditCard()

    // TYPE_NULL means no soft keyboard opens for these fields, so they act as read-only display.
    // enableEditMode gives them real input types and disableEditMode resets them to TYPE_NULL.
    findViewById<EditText>(R.id.ccNumber).inputType = InputType.TYPE_NULL
    findViewById<EditText>(R.id.ccName).inputType = InputType.TYPE_NULL
    findViewById<EditText>(R.id.ccBilling).inputType = InputType.TYPE_NULL
    findViewById<EditText>(R.id.ccExpiration).inputType = InputType.TYPE_NULL
    findViewById<EditText>(R.id.ccExpiration).addTextChangedListener(object :
        TextWatcher {
      override fun beforeTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
      }

      override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // Adds the slash after the second typed character. When "0" then "5" are typed, the text
        // becomes "05/". The before == 0 check means a backspace from "05/" to "05" does not add
        // the slash back. Calling setText here runs this watcher again with "05/", which falls
        // through to the final branch and only moves the cursor.
        if ((s.length == 2) && before == 0) {
          findViewById<EditText>(R.id.ccExpiration).setText(s.toString() + "/")
          findViewById<EditText>(R.id.ccExpiration).setSelection(
              findViewById<EditText>(R.id.ccExpiration).text.toString().length)
        } else if ((s.length == 3) && !s.contains("/")) {
          // Handles three characters arriving without a slash, for example from a paste. "052"
          // becomes "05/2" and the cursor moves to the end.
          findViewById<EditText>(R.id.ccExpiration).setText(
              s.substring(0, 2) + "/" + s.substring(2, s.length))
          findViewById<EditText>(R.id.ccExpiration).setSelection(
              findViewById<EditText>(R.id.ccExpiration).text.toString().length)
        } else findViewById<EditText>(R.id.ccExpiration).setSelection(
            findViewById<EditText>(R.id.ccExpiration).text.toString().length)
      }

      override fun afterTextChanged(p0: Editable?) {
      }
    })

    findViewById<RobotoTextview>(R.id.txtCancelCC).setOnClickListener {
      onBackPressed()
    }
    findViewById<ImageView>(R.id.bClose).setOnClickListener{
      disableEditMode()
    }
    // Labels come from App.hashMap, looked up with string resource values as keys. When the map is
    // null, the layout's own text stays. Most other methods dereference the map with !!, so those
    // paths expect it to be loaded.
    if (App.hashMap != null) {
      findViewById<RobotoTextview>(R.id.txtCancelCC).text = App.hashMap!!.get(
          resources.getString(R.string.cancelVisit)).toString().uppercase(Locale.getDefault())

      findViewById<OpenSansTextView>(R.id.txtTitle).text = App.hashMap!!.get(
          resources.getString(R.string.creditCard)).toString().uppercase(Locale.getDefault())

      findViewById<Button>(R.id.ccBtnCall).text = App.hashMap!!.get(resources.getString(R.string.continueNew))
      findViewById<Button>(R.id.bEditCreditCardInfo).text = App.hashMap!!.get(resources.getString(R.string.add))

      findViewById<TextView>(R.id.name).text = App.hashMap!!.get(
          resources.getString(R.string.nameOnCard)).toString().uppercase(Locale.getDefault())
      findViewById<TextView>(R.id.cardNumber).text = App.hashMap!!.get(
          resources.getString(R.string.creditCardNumber)).toString().uppercase(Locale.getDefault())
      // The "(MM/YYYY)" suffix matches the format that validateDateFormat accepts.
      findViewById<TextView>(R.id.textExpiration).text = App.hashMap!!.get(
          resources.getString(R.string.expirationDate)).toString()
          .uppercase(Locale.getDefault()) + "(MM/YYYY)"
      findViewById<TextView>(R.id.textZip).text = App.hashMap!!.get(
          resources.getString(R.string.billingZip)).toString().uppercase(Locale.getDefault())
      findViewById<TextView>(R.id.ccTxtVisitFee).text = App.hashMap!!.get(
          resources.getString(R.string.visitFeeis60)).toString().uppercase(Locale.getDefault())
    }
  }

  /**
   * Asks the user to confirm before leaving. Choosing No only closes the dialog. Choosing Yes
   * starts cancelVisit on the io scheduler without waiting for its result and ignores both success
   * and error.
   */
  override fun onBackPressed() {
    AlertDialog.Builder(this)
        .setTitle(App.hashMap!!.get(resources.getString(R.string.info))!!)
        .setMessage(App.hashMap!!.get(resources.getString(R.string.areyousureyouwanttocancelthisvisit)))
        .setCancelable(false)
        .setNegativeButton(App.hashMap!!.get(resources.getString(R.string.no))!!) { dialog, _ ->
          dialog.dismiss()
        }
        .setPositiveButton(App.hashMap!!.get(resources.getString(R.string.yes))!!) { dialog, _ ->
          currentCardViewModel.cancelVisit(visit)
              .subscribeOn(Schedulers.io())
              .subscribe({ }, { })
          dialog.dismiss()
          // finish runs right after the cancel request is started, not when it completes.
          finish()
        }
        .create().show()
  }

  /**
   * Shows the spinner and fetches the card. retry(2) resubscribes after up to two errors, so there
   * are at most three attempts before the error branch runs.
   */
  private fun getCurrentCreditCard() {
    findViewById<ProgressBar>(R.id.ccIndeterminateBar).visibility = View.VISIBLE
    disposable.add(currentCardViewModel.getCurrentCardFromApi()
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .retry(2)
        .subscribe({ card ->
          if (card.cardName.isNullOrBlank() || card.cardId.isNullOrBlank()) {
            // The localized message is tried first. If App.hashMap is null or the key is missing,
            // the !! throws and the English text is shown instead.
            try {
              Snackbar.make(
                  findViewById<Button>(R.id.ccBtnCall),
                  App.hashMap!!.get(resources.getString(R.string.youmustenteravalidcardtoproceed))!!,
                  Snackbar.LENGTH_LONG).show()
            } catch (ex: Exception) {
              Snackbar.make(
                  findViewById<Button>(R.id.ccBtnCall),
                  "You must enter a valid card to proceed", Snackbar.LENGTH_LONG).show()
            }
            // enableEditMode also hides the spinner, so this branch needs no separate hide.
            enableEditMode()
          } else {
            binding.currentCard = card
            // Applies the mask to the bound object after assigning it. The cardCC value as
            // received is shown after three masked groups, for example "**** **** **** 1234" when
            // the server sends "1234".
            binding.currentCard?.cardCC = "**** **** **** " + card.cardCC
            findViewById<ProgressBar>(R.id.ccIndeterminateBar).visibility = View.GONE
            findViewById<Button>(R.id.ccBtnCall).visibility = View.VISIBLE

          }

        }, {
          // After a failed fetch the spinner hides but the call button stays hidden. The user can
          // still use the edit button or cancel the visit.
          Crashlytics.logException(it)
          findViewById<ProgressBar>(R.id.ccIndeterminateBar).visibility = View.GONE
        }))
  }

  /**
   * Runs only when every field passes validateCreditCardFields. The call button stays hidden while
   * the request runs so it cannot be pressed twice.
   */
  private fun saveNewCreditCard() {
    if (validateCreditCardFields()) {
      findViewById<ProgressBar>(R.id.ccIndeterminateBar).visibility = View.VISIBLE
      findViewById<Button>(R.id.ccBtnCall).visibility = View.GONE
      // binding.currentCard is the fresh CurrentCard set by enableEditMode, which is why the !!
      // below expects it to be non-null. An empty cardId and the current visit id go along with
      // the card.
      binding.currentCard?.storeAsPreferredPayment = true
      binding.currentCard?.cardId = ""
      binding.currentCard?.visitId = visit.id

      // Uses the same retry(2) policy as the fetch, so a failed save is tried at most three times
      // before the error branch runs.
      disposable.add(currentCardViewModel.saveNewCreditCard(binding.currentCard!!)
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .retry(2)
          .subscribe({
            // The spinner stays visible until OK is pressed. disableEditMode then fetches the card
            // again, which brings the call button back.
            androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle(App.hashMap!!.get(resources.getString(R.string.info))!!)
                .setMessage(App.hashMap!!.get(resources.getString(R.string.creditCardSavedSuccessfully))!!)
                .setCancelable(false)
                .setPositiveButton(App.hashMap!!.get(resources.getString(R.string.okayNew))!!) { dialog, _ ->
                  findViewById<ProgressBar>(R.id.ccIndeterminateBar).visibility = View.GONE
                  dialog.dismiss()
                  disableEditMode()
                }
                .create().show()
          }, { it ->
            findViewById<ProgressBar>(R.id.ccIndeterminateBar).visibility = View.GONE
            findViewById<Button>(R.id.ccBtnCall).visibility = View.VISIBLE
            (it as? HttpException)?.run {
              // Only a 400 response has its body read. Any other HTTP code gets the generic
              // message from showError.
              if (code() == 400) {
                response()?.errorBody()?.let {
                  // Reads "Message" from the JSON error body. A body that is not JSON, or one
                  // without that key, gives an empty string, which leads to the generic message.
                  val strError: String = try { JSONObject(it.string()).getString("Message") } catch (e: JSONException) { "" }
                  // These are exact string matches, including the typographic apostrophe in the
                  // expiration message. Any other wording from the server falls through to the
                  // generic "something went wrong" text.
                  if (strError == "Your card number is incorrect.") {
                    showError(App.hashMap!!.get(resources.getString(R.string.creditCardIncorrect))!!)
                  } else if (strError == "Your card’s expiration year is invalid.") {
                    showError(App.hashMap!!.get(resources.getString(R.string.creditCardExpire))!!)
                  } else {
                    showError(App.hashMap!!.get(resources.getString(R.string.somethingwentwrong))!!)
                  }
                }
              } else {
                showError()
              }
            }
            // Covers errors that are not HTTP errors, such as network failures, which the
            // HttpException branch above never sees.
            if (it !is HttpException) {
              showError()
            }
          }))
    }
  }

  /**
   * The default message is looked up each time the method is called without an argument, so
   * App.hashMap must be non-null when that happens.
   */
  private fun showError(message: String = App.hashMap!!.get(resources.getString(R.string.somethingwentwrong))!!) {
    androidx.appcompat.app.AlertDialog.Builder(this)
        .setTitle(App.hashMap!!.get(resources.getString(R.string.info))!!)
        .setMessage(message)
        .setCancelable(false)
        .setPositiveButton(App.hashMap!!.get(resources.getString(R.string.okayNew))!!) { dialog, _ ->
          dialog.dismiss()
        }
        .create().show()
  }

  /**
   * Accepts one or more characters that are letters in any script, spaces, periods, apostrophes or
   * hyphens. "Mary-Ann O'Neil" passes, and "J0hn" fails because of the digit.
   */
  private fun isAlpha(value: String): Boolean {
    return Pattern.compile("^[\\p{L} .'-]+$").toRegex().matches(value)
  }

  private fun validateDateFormat(value: String): Boolean {
    // matches requires the whole string to fit, so exactly two digits, a slash and four digits are
    // needed. "5/2030" and "05/30" are both rejected.
    if (!Pattern.compile("\\d{2}/\\d{4}").toRegex().matches(value)) return false

    val cal = Calendar.getInstance()
    cal.time = Date()
    val currentMonth = (cal.get(Calendar.MONTH) + 1)
    val currentYear = (cal.get(Calendar.YEAR))
    // The regex guarantees both substrings are all digits, so the toInt calls below cannot fail.
    val month = value.substring(0, 2)
    val year = value.substring(3)
    // The rules are checked in order. A past year fails, then a month outside 1 to 12 fails, then
    // the current month or an earlier one in this year fails, then any year more than 20 ahead
    // fails. If it is now month 6 of year Y, "06/Y" fails, "07/Y" passes, "13/Y+1" fails, and
    // "01/Y+21" fails.
    if (year.toInt() < currentYear) {
      return false
    } else if (month.toInt() < 1 || month.toInt() > 12) {
      return false
    } else if (year.toInt() == currentYear && month.toInt() <= currentMonth) {
      return false
    } else if (year.toInt() > ((currentYear + 20))) {
      return false
    } else {
      return true
    }
  }

  /**
   * Returns true only when every check passes. Otherwise it focuses the first field that fails,
   * shows one message and returns false.
   */
  private fun validateCreditCardFields(): Boolean {
    // The branches are tried in order: name, card number, CCV, expiration and billing zip. Only
    // the first failure is reported.
    when {
      binding.ccName.text.toString().isBlank() || !isAlpha(binding.ccName.text.toString()) -> {
        findViewById<EditText>(R.id.ccName).requestFocus()
        val message = App.hashMap!!.get(resources.getString(R.string.pleaseenteravalidname))!!
          showValidationMessage(message)
      }
      // Only the trimmed length is checked here, and it must be 14 to 16 characters. The CCV must
      // be 3 to 5 characters and the zip exactly 5.
      binding.ccNumber.text.toString().isBlank(
      ) || binding.ccNumber.text.toString().trim().length < 14 || binding.ccNumber.text.toString().trim().length > 16 -> {
        findViewById<EditText>(R.id.ccNumber).requestFocus()
        val message = App.hashMap!!.get(resources.getString(R.string.pleaseentervalidcreditcardnumber))!!
        showValidationMessage(message)
      }
      binding.ccCCV.text.toString().isBlank() || binding.ccCCV.text.toString().trim().length < 3 || binding.ccCCV.text.toString().trim().length > 5 -> {
        findViewById<EditText>(R.id.ccCCV).requestFocus()
        val message = App.hashMap!!.get(resources.getString(R.string.pleaseentervalidCCV))!!
        showValidationMessage(message)
      }
      binding.ccExpiration.text.toString(
      ).isBlank() || !validateDateFormat(binding.ccExpiration.text.toString()) -> {
        findViewById<EditText>(R.id.ccExpiration).requestFocus()
        val message = App.hashMap!!.get(resources.getString(R.string.pleaseentervalidexpirationdate))!!
        showValidationMessage(message)
      }
      binding.ccBilling.text.toString().isBlank() || binding.ccBilling.text.trim().length != 5 -> {
        findViewById<EditText>(R.id.ccBilling).requestFocus()
        val message = App.hashMap!!.get(resources.getString(R.string.pleaseentervalidbillingzip))!!
        showValidationMessage(message)
      }
      else -> {
        binding.currentCard?.cardName?.trim()
        binding.currentCard?.cardExpiration?.trim()
        binding.currentCard?.cardCC?.trim()
        binding.currentCard?.cardExpiration?.trim()
        binding.currentCard?.cardBillingZip?.trim()
        return true
      }
    }
    return false
  }

  private fun showValidationMessage(message: String) {
    androidx.appcompat.app.AlertDialog.Builder(this)
        .setTitle(App.hashMap!!.get(resources.getString(R.string.info))!!)
        .setMessage(message)
        .setCancelable(false)
        .setPositiveButton(App.hashMap!!.get(resources.getString(R.string.okayNew))!!) { dialog, _ ->
          dialog.dismiss()
        }
        .create().show()
  }

  /**
   * The updated status, billing type and time travel to the next screen only in the
   * "VISIT_ARGUMENT" extra. The parent token, name and channel ids are passed under the keys that
   * WaitingActivity defines.
   */
  private fun updateVisitAndStartCall() {
    findViewById<Button>(R.id.ccBtnCall).visibility = View.GONE
    findViewById<ProgressBar>(R.id.ccIndeterminateBar).visibility = View.VISIBLE
    visit.statusId = 99
    visit.billingTypeId = 2
    visit.localDateTime = getLocalDateTimeInUtc()
    val intent = Intent(this, NormalEnableCamMicActivity::class.java)
    intent.putExtra(WaitingActivity.USER_TOKEN, visit.parentToken)
    intent.putExtra(WaitingActivity.USER_DISPLAY_NAME, visit.parentName)
    intent.putExtra(WaitingActivity.COMM_CHANNEL_ID, visit.commChannelId)
    intent.putExtra(WaitingActivity.USER_CHANNEL_ID, visit.userChannelId)
    intent.putExtra("VISIT_ARGUMENT", visit)
    startActivity(intent)
    // finish removes this screen, so pressing back from the camera screen does not return to the
    // card form.
    finish()
  }

  /**
   * clear drops the running subscriptions and dispose makes sure no later add can start work.
   */
  override fun onDestroy() {
    disposable.clear()
    disposable.dispose()
    super.onDestroy()
  }

  override fun onCreateOptionsMenu(menu: Menu?): Boolean {
    return true
  }

  /**
   * The home arrow goes through onBackPressed, so it shows the same cancel-visit confirmation as
   * the system back button.
   */
  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    return when (item.itemId) {
      R.id.actionEdit -> {
        enableEditMode()
        true
      }
      R.id.actionCancelEdit -> {
        disableEditMode()
        true
      }
      android.R.id.home -> {
        onBackPressed()
        true
      }
      else -> super.onOptionsItemSelected(item)
    }
  }

  /**
   * Hides the spinner, shows the close icon and the CCV field, and turns ccBtnCall into the save
   * button.
   */
  private fun enableEditMode() {
    findViewById<ImageView>(R.id.bClose).visibility = View.VISIBLE
    findViewById<ProgressBar>(R.id.ccIndeterminateBar).visibility = View.GONE
    findViewById<Button>(R.id.bEditCreditCardInfo).visibility = View.GONE
    findViewById<Button>(R.id.ccBtnCall).visibility = View.VISIBLE
    isInEditMode = true
    invalidateOptionsMenu()
    supportActionBar?.title = "Add new Credit Card"
    findViewById<EditText>(R.id.ccCCV).visibility = View.VISIBLE
    findViewById<TextView>(R.id.ccCCVLabel).visibility = View.VISIBLE
    // Gives each field a typing mode so the soft keyboard can open, undoing the TYPE_NULL set in
    // onCreate.
    findViewById<EditText>(R.id.ccNumber).inputType = InputType.TYPE_CLASS_NUMBER
    findViewById<EditText>(R.id.ccName).inputType =
        InputType.TYPE_TEXT_VARIATION_PERSON_NAME
    findViewById<EditText>(R.id.ccBilling).inputType =
        InputType.TYPE_CLASS_NUMBER
    findViewById<EditText>(R.id.ccExpiration).inputType =
        InputType.TYPE_CLASS_DATETIME
    findViewById<Button>(R.id.ccBtnCall).text = App.hashMap!!.get(resources.getString(R.string.save))

    // A blank CurrentCard replaces the fetched one, so saveNewCreditCard sends a new card object
    // rather than the masked card that was displayed.
    binding.currentCard = CurrentCard()

    findViewById<EditText>(R.id.ccName).requestFocus()

    // Forces the keyboard open for the focused name field. disableEditMode hides it again.
    val imm: InputMethodManager? = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
    imm?.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
  }

  /**
   * Hides ccBtnCall and shows it again only after getCurrentCreditCard returns a card with a name
   * and an id. If that fetch finds no card, edit mode is entered again.
   */
  private fun disableEditMode() {
    findViewById<ImageView>(R.id.bClose).visibility  = View.GONE
    findViewById<Button>(R.id.ccBtnCall).visibility = View.GONE
    findViewById<Button>(R.id.bEditCreditCardInfo).visibility = View.VISIBLE
    isInEditMode = false
    invalidateOptionsMenu()
    supportActionBar?.title = "Current Credit Card"
    findViewById<EditText>(R.id.ccCCV).visibility = View.GONE
    findViewById<TextView>(R.id.ccCCVLabel).visibility = View.GONE
    findViewById<EditText>(R.id.ccNumber).inputType = InputType.TYPE_NULL
    findViewById<EditText>(R.id.ccName).inputType = InputType.TYPE_NULL
    findViewById<EditText>(R.id.ccBilling).inputType = InputType.TYPE_NULL
    findViewById<EditText>(R.id.ccExpiration).inputType = InputType.TYPE_NULL
    val imm: InputMethodManager? = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
    imm?.hideSoftInputFromWindow(findViewById<EditText>(R.id.ccName).windowToken, 0)
    findViewById<Button>(R.id.ccBtnCall).text = App.hashMap!!.get(resources.getString(R.string.continueNew))
    // Reloads the stored card, which replaces binding.currentCard and the displayed fields after
    // an edit is closed or a save succeeds.
    getCurrentCreditCard()
  }
}
