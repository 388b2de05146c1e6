// Stand-in for the unserved firebase-dynamic-links-ktx library: Firebase.dynamicLinks gives the link an intent carries, with no FirebaseApp.
package com.google.firebase.dynamiclinks.ktx

import android.content.Intent
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.PendingDynamicLinkData
import com.google.firebase.ktx.Firebase

val Firebase.dynamicLinks: FirebaseDynamicLinks
    get() = IntentDynamicLinks

private object IntentDynamicLinks : FirebaseDynamicLinks() {
    override fun getDynamicLink(intent: Intent): Task<PendingDynamicLinkData?> =
        intent.data?.let { getDynamicLink(it) } ?: Tasks.forResult(null)

    /**
     * Any URI is returned unresolved as its own deep link, while Firebase first resolves it
     * through its service.
     */
    override fun getDynamicLink(dynamicLinkUri: Uri): Task<PendingDynamicLinkData?> =
        Tasks.forResult(object : PendingDynamicLinkData(dynamicLinkUri.toString(), 0, System.currentTimeMillis(), dynamicLinkUri) {})

    override fun createDynamicLink(): DynamicLink.Builder =
        throw UnsupportedOperationException("Building links needs the Firebase Dynamic Links service")
}
