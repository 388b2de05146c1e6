/*
 * Declares a single-method callback that receives an Int when an item is clicked.
 */
package com.renrovel.anytimetelemedicine.view.patient.history

interface InviteItemClickListener1 {
     fun onItemClick(data : Int);
}
