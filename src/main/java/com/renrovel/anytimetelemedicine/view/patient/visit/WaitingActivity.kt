/*
 * Has no behaviour: it only holds intent-extra key constants, whose values are the key names
 * themselves, for NormalEnableCamMicActivity and VideoFragment.
 */
package com.renrovel.anytimetelemedicine.view.patient.visit

/**
 * Holds the extra keys under which a visit's token, display name and channels travel to
 * ChatAndVisitActivity. The values equal the keys of VideoFragment's arguments.
 */
class WaitingActivity {
    companion object {
        const val USER_TOKEN = "USER_TOKEN"
        const val USER_DISPLAY_NAME = "USER_DISPLAY_NAME"
        const val COMM_CHANNEL_ID = "COMM_CHANNEL_ID"
        const val USER_CHANNEL_ID = "USER_CHANNEL_ID"
    }
}
