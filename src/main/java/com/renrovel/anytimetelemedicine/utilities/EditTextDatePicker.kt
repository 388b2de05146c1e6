/*
 * Turns an EditText into a date field: the constructor registers itself as the field's click
 * listener, and a click opens a DatePickerDialog seeded with the stored date or today. The chosen
 * date is stored and written back as zero-padded MM/dd/yyyy text. setDate preloads the stored date
 * from that same text format but leaves the field's text unchanged.
 */
package com.renrovel.anytimetelemedicine.utilities

import android.app.DatePickerDialog
import android.content.Context
import android.view.View
import android.widget.DatePicker
import android.widget.EditText
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

class EditTextDatePicker(context: Context, editText: EditText) : View.OnClickListener, DatePickerDialog.OnDateSetListener {

    /**
     * Set one second before construction and used as the dialog's maxDate, so no day after
     * construction can be picked.
     */
    val today: Long
    private val _context: Context
    private var _editText: EditText
    private var _birthYear = 0
    private var _month = 0
    private var _day = 0

    init {
        _context = context
        _editText = editText
        _editText.setOnClickListener(this)
        today = System.currentTimeMillis() - 1000
    }

    override fun onDateSet(view: DatePicker, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        _birthYear = year
        _month = monthOfYear
        _day = dayOfMonth
        updateDisplay()
    }

    override fun onClick(v: View) {
        var c = Calendar.getInstance(TimeZone.getDefault())
        // A year of 0 means no date has been stored yet, so the calendar keeps the current date.
        if (_birthYear != 0) {
            c.set(_birthYear, _month, _day)
        }

        val dpd = DatePickerDialog(
                _context,
                this,
                c.get(Calendar.YEAR),
                c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH)
        )

        dpd.datePicker.maxDate = today
        dpd.show()
    }

    fun setDate(dateString: String) {
        val formatter = DateTimeFormatter.ofPattern("MM/dd/yyyy", Locale.ENGLISH)
        val dateParsed = LocalDate.parse(dateString, formatter)

        _birthYear = dateParsed.year
        // LocalDate months run 1 to 12 while Calendar and DatePicker use 0 to 11, so March is
        // stored as 2.
        _month = dateParsed.monthValue - 1
        _day = dateParsed.dayOfMonth
    }

    private fun updateDisplay() {
        // A stored 2 March 1990 (month 2) is shown as "03/02/1990 " with a trailing space.
        _editText.setText(StringBuilder()
                .append((_month + 1).toString().padStart(2, '0')).append("/") // Month is 0 based so add 1

                .append(_day.toString().padStart(2, '0')).append("/")
                .append(_birthYear).append(" "))
    }
}
