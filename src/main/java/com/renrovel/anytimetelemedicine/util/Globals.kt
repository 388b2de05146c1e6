/*
 * Holds the string keys shared across the app. Several of them are matched against the action
 * value of push messages and used as intent extra names.
 */
package com.renrovel.anytimetelemedicine.util

class Globals {

    companion object {
        const val IS_SYSTEM_CREATED = "is_system_created"
        const val IS_APPOINTMENT_VIEW = "appointment_view"
        const val IS_VISIT_STARTING = "visit_starting"
        const val RequestChatFilesFromPatient_STARTING = "RequestChatFilesFromPatient"
        const val RequestChatFilesClosedByClinician_STARTING = "RequestChatFilesClosedByClinician"
        const val RequestChatFilesClosedByPatient_STARTING = "RequestChatFilesClosedByPatient"
        /**
         * The two uploaded-files values differ only in letter case; the message service handles
         * both identically.
         */
        const val Chatfilesuploaded = "chatfilesuploaded"
        const val ChatfilesuploadedNew = "ChatFilesUploaded"
    }
}
