/*
 * Groups card, password and visit-fee calls in one class; each method forwards its argument to
 * requestInterface with no caching, retry or transformation, so the returned types are whatever
 * requestInterface declares, and only getVisitFeeByPracticeId pins its type here.
 */
package com.renrovel.anytimetelemedicine.repository

import com.renrovel.anytimetelemedicine.repository.api.RequestInterface
import com.renrovel.anytimetelemedicine.repository.model.ChangePassword1
import com.renrovel.anytimetelemedicine.repository.model.CheckPassword1
import com.renrovel.anytimetelemedicine.repository.model.CurrentCard
import com.renrovel.anytimetelemedicine.repository.model.PracticeFee
import io.reactivex.Observable

class CurrentCardRepository(
    val requestInterface: RequestInterface
) {

    fun getCurrentCardFromApi() =
        requestInterface.getCurrentCard()

    fun changePassword(changePassword1: ChangePassword1) =
        requestInterface.changePassword(changePassword1)

    fun checkPassword(checkPassword1:CheckPassword1) =
        requestInterface.checkPassword(checkPassword1)

    /**
     * Takes no id, so requestInterface alone decides which card is removed.
     */
    fun deleteCurrentCardFromApi() = requestInterface.deleteCurrentCardFromApi()

    fun saveNewCreditCard(currentCard: CurrentCard) = requestInterface.saveNewCreditCard(currentCard)

    fun saveUpdateCreditCard(currentCard: CurrentCard) = requestInterface.saveUpdateCreditCard(currentCard)

    fun getVisitFeeByPracticeId(id: Int): Observable<PracticeFee> = requestInterface.getVisitFeeByPracticeId(id)
}
