package com.renrovel.anytimetelemedicine.view

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.widget.DatePicker
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import com.renrovel.anytimetelemedicine.view.patient.RegistrationActivity
import java.text.DecimalFormat
import java.util.Calendar

class LoginActivity : AppCompatActivity(), RegistrationActivity.OnRegisterPopupItemClick {

    /**
     * Shared state lives in the companion, so it is process-wide and outlives any single
     * LoginActivity instance.
     */
    companion object {
        /**
         * Date of birth field, filled in by [DatePickerFragment].
         */
        lateinit var etDateOfBirth: EditText
        var mClickListener: RegistrationActivity.OnRegisterPopupItemClick? = null
        var etDateOfBirthString: String = ""
        var FINGER_LOGIN: String = "FINGER LOGIN"
        var visitId: String = ""
        var pubKey: String = ""
        var subKey: String = ""
        var cipherKey: String = ""
        var SUBSCRIBE_CHANNEL: String = "SUBSCRIBE CHANNEL"

        /**
         * First success callback of the instant invite screen; ignored.
         *
         * @param boolean The result value.
         */
        private fun onInstantInviteFirstSuccess(boolean: Boolean) { /* do nothing */ }

        /**
         * First error callback of the instant invite screen; ignored.
         *
         * @param throwable The throwable for error.
         */
        private fun onInstantInviteFirstError(throwable: Throwable?) {
            /* do nothing */
        }

        /**
         * Second success callback of the instant invite screen; ignored.
         *
         * @param boolean The result value.
         */
        private fun onInstantInviteSecondSuccess(boolean: Boolean) { /* do nothing */ }

        /**
         * Second error callback of the instant invite screen; ignored.
         *
         * @param throwable The throwable for error.
         */
        private fun onInstantInviteSecondError(throwable: Throwable?) {
            /* do nothing */
        }

        /**
         * With register popup joint. Occur error.
         *
         * @param throwable The throwable for error.
         */
        private fun onJointWithRegisterPopupFirstError(throwable: Throwable?) {
            /* do nothing */
        }

        /**
         * With register popup joint. Occur error.
         *
         * @param throwable The throwable for error.
         */
        private fun onJointWithRegisterPopupSecondError(throwable: Throwable?) {
            /* do nothing */
        }

        /**
         * Error callback during creation; ignored.
         *
         * @param throwable The throwable for error.
         */
        private fun onCreateNestedFirstError(throwable: Throwable?) { /* do nothing */
        }

        /**
         * Error callback during creation; ignored.
         *
         * @param throwable The throwable for error.
         */
        private fun onCreateNestedSecondError(throwable: Throwable?) { /* do nothing */
        }

        /**
         * Error callback during creation; ignored.
         *
         * @param exception The exception for error.
         */
        private fun onCreateError(exception: Exception?) { /* do nothing */
        }

        /**
         * Completion callback during creation; does nothing.
         */
        private fun onCreateDone() { /* do nothing */
        }

        /**
         * Process login error click; does nothing.
         *
         * @param dialog The clicked dialog.
         * @param witch  The which for current dialog.
         */
        private fun onProcessLoginErrorClick(dialog: DialogInterface?, witch: Int) {
            /* do nothing */
        }
    }

    /**
     * Writes its result straight into the companion's etDateOfBirth, so that field must be
     * initialised before a date is set, or the lateinit access throws.
     */
    class DatePickerFragment : DialogFragment(), DatePickerDialog.OnDateSetListener {
        override fun onCreateDialog(icicle: Bundle?): Dialog {
            // Default to the current day one month back; today is the latest selectable date
            val c = Calendar.getInstance()
            // These three values seed the dialog's initial selection; they come from the same
            // instant used for maxDate.
            val year = c[Calendar.YEAR]
            val month = c[Calendar.MONTH]
            val day = c[Calendar.DAY_OF_MONTH]
            // Create a new instance of DatePickerDialog and return it
            val calendar = Calendar.getInstance()
            // Calendar months are zero-based, so in January month - 1 is -1; a lenient Calendar
            // rolls that back to December of the previous year. This calendar is not read
            // afterwards.
            calendar[year, month - 1] = day
            val dialog =
                DatePickerDialog(
                    requireContext(),
                    this,
                    year,
                    month - 1,
                    day
                )
            // Caps the picker at the current moment, so no date after today can be chosen; c is
            // used unmodified here.
            dialog.datePicker.maxDate = c.timeInMillis
            return dialog
        }

        /**
         * The picker reports month zero-based (0 = January), hence the + 1 below.
         */
        override fun onDateSet(view: DatePicker, year: Int, month: Int, day: Int) {
            // Show the chosen date as MM/dd/yyyy
            val formatter = DecimalFormat("00")
            // DecimalFormat("00") pads to two digits: month 2, day 5, year 2010 gives
            // "03/05/2010". The year is appended unpadded.
            etDateOfBirth.setText(
                formatter.format((month + 1).toLong())
                    .toString() + "/" + formatter.format(day.toLong()) + "/" + year
            )
        }
    }
}
