/*
 * Declares a class with no members, so it holds no state and has no behavior.
 */
package com.renrovel.anytimetelemedicine.view.patient

class StartHistoryFragment {



}
