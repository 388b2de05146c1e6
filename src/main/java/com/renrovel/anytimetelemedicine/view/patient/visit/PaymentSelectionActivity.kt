/*
 * Lets the patient choose credit card or Medicaid payment for the visit passed in the intent, then
 * sends the visit on to the matching next screen. The Continue button stays hidden until a radio
 * button changes state. Each radio listener stores its choice in paymentType, and startIntent
 * reads it to pick the target activity. Both the Cancel text and the back button open the same
 * confirmation dialog. Confirming cancels the visit through CurrentCardViewModel on an IO thread
 * and closes this screen. When App.hashMap exists, the labels are replaced with its entries.
 */
package com.renrovel.anytimetelemedicine.view.patient.visit

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.RadioButton
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.renrovel.anytimetelemedicine.App
import com.renrovel.anytimetelemedicine.R
import com.renrovel.anytimetelemedicine.repository.model.PracticeDto
import com.renrovel.anytimetelemedicine.repository.model.Visit
import com.renrovel.anytimetelemedicine.util.custom_ui.OpenSansTextView
import com.renrovel.anytimetelemedicine.util.custom_ui.RobotoTextview
import com.renrovel.anytimetelemedicine.viewmodel.CurrentCardViewModel
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class PaymentSelectionActivity : AppCompatActivity() {

    /**
     * Holds the cancel-visit subscription that the confirmation dialog's Yes button starts.
     */
    private val disposable = CompositeDisposable()
    private lateinit var currentCardViewModel: CurrentCardViewModel
    private lateinit var visit: Visit
    private lateinit var practice: PracticeDto
    /**
     * Written only by the radio listeners, as "Credit Card" or "Medicaid". startIntent compares
     * against exactly these strings.
     */
    private lateinit var paymentType: String


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The ViewModel comes from the factory that App supplies and is scoped to this activity's
        // viewModelStore.
        currentCardViewModel =
            ViewModelProvider(
                viewModelStore,
                App.injectCurrentCardViewModelFactory()
            ).get(
                CurrentCardViewModel::class.java
            )
        setContentView(R.layout.activity_payment_selection)
        setSupportActionBar(findViewById(R.id.toolbarPaymentSelection))
        supportActionBar?.setDisplayShowHomeEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        // Hidden until one of the radio listeners runs, so Continue can't be pressed before a
        // payment choice exists.
        findViewById<Button>(R.id.btnContinuePaymentSelection).visibility =
            View.INVISIBLE
        findViewById<ProgressBar>(R.id.indeterminateBar).visibility =
            View.GONE
        // The launching intent must carry serializable VISIT and PRACTICE extras. The non-null
        // casts throw if either is absent or of another type.
        visit = (intent?.extras?.getSerializable("VISIT")) as Visit
        practice = (intent?.extras?.getSerializable("PRACTICE")) as PracticeDto
        findViewById<RobotoTextview>(R.id.txtCancelPaymentSelection).setOnClickListener { view: View? ->
            cancelVisit()
        }
        findViewById<Button>(R.id.btnContinuePaymentSelection).setOnClickListener { view: View? ->
            startIntent(visit)

        }
        // Continue is made visible on any checked-state change, but paymentType is written only
        // when this button becomes checked.
        findViewById<RadioButton>(R.id.rdoCreditCard).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                paymentType = "Credit Card"
            }
            findViewById<Button>(R.id.btnContinuePaymentSelection).visibility =
                View.VISIBLE
        }
        findViewById<RadioButton>(R.id.rdoMedicaid).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                paymentType = "Medicaid"
            }
            findViewById<Button>(R.id.btnContinuePaymentSelection).visibility =
                View.VISIBLE
        }
        if (App.hashMap != null) {
            // The resource string serves as the key into App.hashMap. Only the cancel label is
            // converted with toString() and upper-cased.
            findViewById<RobotoTextview>(R.id.txtCancelPaymentSelection).text =
                App.hashMap?.get(resources.getString(R.string.cancelVisit)).toString()
                   .toUpperCase()
            findViewById<OpenSansTextView>(R.id.txtTitle).text =
                App.hashMap?.get(resources.getString(R.string.paymentOptions))
            findViewById<RadioButton>(R.id.rdoCreditCard).text =
                App.hashMap?.get(resources.getString(R.string.creditCard))
            findViewById<RadioButton>(R.id.rdoMedicaid).text =
                App.hashMap?.get(resources.getString(R.string.medicaid))
            findViewById<Button>(R.id.btnContinuePaymentSelection).text =
                App.hashMap?.get(resources.getString(R.string.continueNew))
        }

    }

    private fun startIntent(visit: Visit) {
        // A value other than the two known strings matches neither branch, and nothing happens.
        // Both branches call finish(), so going back from the next screen does not return here.
        if (paymentType == "Credit Card") {
            val currentCardIntent = Intent(this, CurrentCardActivity::class.java)
            currentCardIntent.putExtra("VISIT", visit)
            startActivity(currentCardIntent)
            finish()
        } else if (paymentType == "Medicaid") {
            // Only the Medicaid path also forwards the PRACTICE extra.
            val medicaidIntent = Intent(this, MedicaidInformationActivity::class.java)
            medicaidIntent.putExtra("VISIT", visit)
            medicaidIntent.putExtra("PRACTICE", practice)
            startActivity(medicaidIntent)
            finish()
        }
    }

    /**
     * Back never closes the screen directly. It goes through the confirmation dialog, whose Yes
     * button calls super.onBackPressed().
     */
    override fun onBackPressed() {
        cancelVisit()
    }

    /**
     * Unlike the labels above, the dialog title and buttons fall back to the resource strings when
     * the map or a key is missing.
     */
    private fun cancelVisit() {
        AlertDialog.Builder(this)
            .setTitle(App.hashMap?.get(resources.getString(R.string.info)) ?: resources.getString(R.string.info))
            .setMessage(App.hashMap?.get(resources.getString(R.string.areyousureyouwanttocancelthisvisit)))
            .setPositiveButton(App.hashMap?.get(resources.getString(R.string.yes)) ?: resources.getString(R.string.yes)) { dialog, _ ->
                disposable.add(
                    currentCardViewModel.cancelVisit(visit)
                        .subscribeOn(Schedulers.io())
                        .subscribe({ }, { })
                )
                dialog.dismiss()
                super.onBackPressed()
            }
            .setNegativeButton(App.hashMap?.get(resources.getString(R.string.no)) ?: resources.getString(R.string.no)) { dialog, _ -> dialog.dismiss() }.create()
            .show()
    }
}
