/*
 * Posted on the default EventBus when a row's edit button is tapped.
 */
package com.renrovel.anytimetelemedicine.view.patient.providers.adapter

import com.renrovel.anytimetelemedicine.repository.model.ProviderDisplayModel

class EventEditProvider(var provider: ProviderDisplayModel) {
}
