package com.renrovel.anytimetelemedicine.util

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.regex.Pattern
import timber.log.Timber

/**
 * Check if [value] is a valid Name
 */
fun isName(value: String): Boolean {
    // Blank input would otherwise reach the regex; only spaces would match the class below.
    if (value.isBlank())
        return false
    // Letters of any script, space, dot, apostrophe and hyphen only, so "Anne-Marie O'Neil" passes
    // and "R2D2" fails.
    val pattern = Pattern.compile( "^[\\p{L} .'-]+\$" )
    return pattern.toRegex().matches(value)
}

/**
 * Check if [value] is a valid password
 */
fun isValidPassword(value: String): Boolean {
    val pattern = Pattern.compile( "^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])" )
    // The pattern only holds lookaheads, so it is searched for rather than matched in full
    return pattern.toRegex().containsMatchIn(value)
}

/**
 * Check if [value] is a valid Phone Number
 */
fun isValidPhone(value: String): Boolean {
    // Whole string must be 7 to 19 characters of digits, plus, parentheses or hyphen; spaces fail,
    // so "(555) 123-4567" is rejected.
    val pattern = Pattern.compile( "[\\+0-9\\(\\)\\-]{7,19}" )
    return pattern.toRegex().matches(value)
}

/**
 * Check if [dateText] is a valid MM/dd/yyyy date not later than today
 */
fun validateDateLowerOrEqualThanToday(dateText: String): Boolean {
    val formatter = SimpleDateFormat("MM/dd/yyyy")
    formatter.isLenient = false
    // Invalid date if it is not two digits, '/', two digits, '/', four digits
    val pattern = Pattern.compile( "\\d{2}/\\d{2}/\\d{4}" )
    // The regex only fixes the shape, so "13/45/2000" passes it and needs the range checks below.
    return if (!pattern.toRegex().matches(dateText))
        false
    else {
        val month: String = dateText.substring(0, 2)
        // Rejects months such as "00" or "13" before parsing, since a lenient parse would roll
        // them over.
        if (month.toInt() < 1 || month.toInt() > 12) return false

        val day: String = dateText.substring(3, 5)
        // Only bounds 1 to 31; "02/31" passes here and is left to the parse below.
        if (day.toInt() < 1 || day.toInt() > 31) return false

        val year: String = dateText.substring(6)
        val calendar = Calendar.getInstance()
        calendar.time = Date()
        val currentYear = calendar.get(Calendar.YEAR)
        // Rejects future years early; dates later this year are still caught by the comparison
        // below.
        if(year.toInt() > currentYear) return false

        Timber.d("$month $day $year")
        return try {
            val date: Date = formatter.parse(dateText)
            // Parsed date is midnight, so today compares as not later than now and passes.
            Date().compareTo(date) >= 0
        } catch (e: java.lang.Exception) {
            false
        }
    }
}
