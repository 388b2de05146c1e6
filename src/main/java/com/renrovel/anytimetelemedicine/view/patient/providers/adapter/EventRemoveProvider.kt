/*
 * Posted on the default EventBus when a row's remove button is tapped.
 */
package com.renrovel.anytimetelemedicine.view.patient.providers.adapter

import com.renrovel.anytimetelemedicine.repository.model.ProviderDisplayModel

class EventRemoveProvider(var provider:ProviderDisplayModel) {
}
