package com.renrovel.anytimetelemedicine.util

/**
 * Posted by DatePickerFragment with the picked date (month is 0-based, as DatePicker gives it).
 */
class DatePickedEvent(val year: Int, val month: Int, val dayOfMonth: Int)
