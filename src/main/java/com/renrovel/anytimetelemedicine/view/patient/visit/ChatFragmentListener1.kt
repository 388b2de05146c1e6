/*
 * A do-nothing InviteItemClickListener1; the clicked position it receives is ignored.
 */
package com.renrovel.anytimetelemedicine.view.patient.visit

import com.renrovel.anytimetelemedicine.view.patient.history.InviteItemClickListener1

/**
 * Row taps on the clinician's files in the chat need no action.
 */
class ChatFragmentListener1 : InviteItemClickListener1 {
    override fun onItemClick(data: Int) {
    }
}
