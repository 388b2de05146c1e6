// Stand-in for the phone that hosts the app: Robolectric runs it; these helpers start the stand-in server,
// let the main looper and the app's background calls run, and read or picture what the screen shows.
import android.app.Activity
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import com.squareup.picasso.PicassoProvider
import org.greenrobot.eventbus.EventBus
import com.renrovel.anytimetelemedicine.R
import com.renrovel.anytimetelemedicine.util.FirebaseUtilService
import com.renrovel.anytimetelemedicine.view.LoginActivity
import com.google.firebase.messaging.RemoteMessage
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystem
import org.robolectric.shadows.ShadowSystemClock
import standin.StandInServer
import java.io.File
import java.security.Security
import java.time.Duration

object Host {
    /** What the phone does before the app's screens run: its key store is there, its clock shows the date, the stand-in
     *  server is up with its seed data (started here, once Robolectric has installed its TLS provider), and the providers
     *  the manifest declares (Firebase's, Picasso's) start. */
    fun bootApp() {
        if (Security.getProvider(AndroidKeyStore.name) == null) Security.addProvider(AndroidKeyStore)
        // the phone's clock shows today: Robolectric's framework clock starts near 1970
        val behind = System.currentTimeMillis() - ShadowSystem.currentTimeMillis()
        if (behind > 0) ShadowSystemClock.advanceBy(Duration.ofMillis(behind))
        StandInServer.start()
        StandInServer.reset()
        if (FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isEmpty())
            Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.renrovel.anytimetelemedicine.firebaseinitprovider")
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.renrovel.anytimetelemedicine.com.squareup.picasso")
        // a new process: no screen of an earlier start (EventBus's default bus outlives a test) takes this start's events
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
    }

    /** Boots the app and opens the launcher activity, as tapping the app's icon does. */
    fun launch(): LoginActivity {
        bootApp()
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        return Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
    }

    /** Runs the main looper until [done] holds (the app's network calls finish on other threads), or fails. With
     *  [realTime], the looper's clock follows real time, so delayed posts run when due. */
    fun waitUntil(timeoutMs: Long = 30000, realTime: Boolean = false, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            if (realTime) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) else shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            Thread.sleep(20)
        }
    }

    /** Waits for the labels this start of [login] loads from the server (App.hashMap may hold an earlier test's). */
    fun waitForLabels(login: LoginActivity) = waitUntil { login.getPrefs()!!.hashMapStore.isNotEmpty() }

    /** Opens the screen [from] started last (as the phone would), waiting up to [timeoutMs] for it to be started. */
    fun next(from: Activity, timeoutMs: Long = 30000): Activity {
        var intent: Intent? = null
        waitUntil(timeoutMs) { intent = shadowOf(from).nextStartedActivity; intent != null }
        val cls = Class.forName(intent!!.component!!.className).asSubclass(Activity::class.java)
        return Robolectric.buildActivity(cls, intent).setup().also { controllers[it.get()] = it }.get()
    }

    private val controllers = java.util.WeakHashMap<Activity, ActivityController<out Activity>>()

    /** Returns to [activity] (opened by [next]) once the screen over it has closed: it was paused and stopped
     *  meanwhile, and now restarts and resumes, as on the phone. */
    fun back(activity: Activity) {
        controllers[activity]!!.pause().stop().restart().resume()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Recreates [activity] (opened by [next]) as turning the phone does, and returns the new screen. */
    fun recreate(activity: Activity): Activity = controllers.remove(activity)!!.recreate().also { controllers[it.get()] = it }.get()

    /** Closes [activity] (opened by [next]) as leaving it with back does: paused, stopped and destroyed. */
    fun close(activity: Activity) {
        controllers.remove(activity)!!.pause().stop().destroy()
    }

    /** Sends the app to the background, as leaving it for another app does: [activity] (opened by [next]) is paused and
     *  stopped, the phone's activity thread marks its record paused, and the running tasks list the other app first. */
    fun toBackground(activity: Activity) {
        controllers[activity]!!.pause().stop()
        val thread = Class.forName("android.app.ActivityThread")
        val records = thread.getDeclaredField("mActivities").apply { isAccessible = true }
            .get(thread.getMethod("currentActivityThread").invoke(null)) as Map<*, *>
        for (record in records.values) {
            val field = { name: String -> record!!.javaClass.getDeclaredField(name).apply { isAccessible = true } }
            if (field("activity").get(record) === activity) field("paused").setBoolean(record, true)
        }
        val other = ActivityManager.RunningTaskInfo().apply { topActivity = ComponentName("com.android.launcher3", "com.android.launcher3.Launcher") }
        val app = ActivityManager.RunningTaskInfo().apply { topActivity = activity.componentName }
        shadowOf(activity.getSystemService(ActivityManager::class.java)).setTasks(listOf(other, app))
    }

    /** Signs in on the login screen with the password and returns the screen the app opens next. */
    fun signIn(login: LoginActivity, email: String, password: String): Activity {
        waitForLabels(login)
        login.findViewById<TextView>(R.id.email).text = email
        login.findViewById<TextView>(R.id.password).text = password
        login.findViewById<View>(R.id.email_sign_in_button).performClick()
        return next(login)
    }

    /** What FCM does with a push for this phone: hands its data to the app's messaging service. */
    fun push(vararg data: Pair<String, String>) {
        Robolectric.setupService(FirebaseUtilService::class.java)
            .onMessageReceived(RemoteMessage.Builder("app@fcm.googleapis.com").setData(mapOf(*data)).build())
    }

    /** Lets 100 ms pass on the main looper's clock, running what falls due. */
    fun tick() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /** Lets the main looper and the background calls settle for [ms]. */
    fun settle(ms: Long = 500) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** The texts of the visible text views, top to bottom. */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString().ifEmpty { view.hint?.toString() ?: "" }).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun texts(activity: Activity) = texts(activity.window.decorView)

    /** Draws the activity's window into a PNG file. */
    fun picture(activity: Activity, file: File) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
