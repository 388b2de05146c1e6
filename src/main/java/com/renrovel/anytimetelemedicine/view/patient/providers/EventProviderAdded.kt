/*
 * Wraps one ProviderDisplayModel as the payload of a provider-added event.
 */
package com.renrovel.anytimetelemedicine.view.patient.providers

import com.renrovel.anytimetelemedicine.repository.model.ProviderDisplayModel

class EventProviderAdded(var provider: ProviderDisplayModel) {
}
