/*
 * Looks up one practice by numeric id by forwarding straight to requestInterface, untransformed.
 */
package com.renrovel.anytimetelemedicine.repository

import com.renrovel.anytimetelemedicine.repository.api.RequestInterface

class PracticeRepository(
    val requestInterface: RequestInterface
) {
    fun getPractice(practiceId: Int) =
        requestInterface.getPractice(practiceId)

}
