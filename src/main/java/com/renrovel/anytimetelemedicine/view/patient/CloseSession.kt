/*
 * Declares an empty class with no fields or methods, so instances carry no data.
 */
package com.renrovel.anytimetelemedicine.view.patient

class CloseSession
