/*
 * Declares a callback that receives a tapped row's position as an Int.
 */
package com.renrovel.anytimetelemedicine.view.patient.history

interface InviteItemClickListener {
     fun onItemClick(data : Int);
}
