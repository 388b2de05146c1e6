// Stand-in for the phone's Google Play services side of Firebase Cloud Messaging: the device's registration token.
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.UUID

@Implements(FirebaseMessaging::class)
class ShadowFirebaseMessaging {
    @Implementation
    fun getToken(): Task<String> = Tasks.forResult(TOKEN)

    companion object {
        /** This phone's registration token, issued once per install. */
        val TOKEN = "fcm-" + UUID.randomUUID()
    }
}
