/*
 * Runs the patient's main screen: a bottom navigation bar swaps four reused fragments in one
 * container, and a badge view added to that bar shows how many appointments the history view model
 * returns. EventBus events and an App.BOTTOM_PANEL broadcast can update the badge, relabel the
 * tabs, switch to the history tab or end the session. At start it fetches the FCM token, builds a
 * PubNub client and registers that token for push on the user's channel. Logging out, the exit
 * menu item and a destroy that is not a configuration change reset App.isLogged and the stored
 * login fields in Prefs. The companion fields are static, so they are shared beyond this one
 * activity instance.
 */
package com.renrovel.anytimetelemedicine.view.patient

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.renrovel.anytimetelemedicine.App
import com.renrovel.anytimetelemedicine.R
import com.renrovel.anytimetelemedicine.util.Prefs
import com.renrovel.anytimetelemedicine.view.LoginActivity
import com.renrovel.anytimetelemedicine.view.patient.children.fragment.ChildrenListFragmentNew
import com.renrovel.anytimetelemedicine.view.patient.history.fragment.HistoryFragment
import com.renrovel.anytimetelemedicine.view.patient.profile.fragment.ParentProfileFragment
import com.renrovel.anytimetelemedicine.view.patient.providers.fragment.ProviderListFragment
import com.renrovel.anytimetelemedicine.viewmodel.HistoryViewModel
import com.renrovel.anytimetelemedicine.viewmodel.UserProfileViewModel
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.messaging.FirebaseMessaging
import com.pubnub.api.PNConfiguration
import com.pubnub.api.PubNub
import com.pubnub.api.UserId
import com.pubnub.api.enums.PNPushType
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.UUID
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import timber.log.Timber

class PatientActivity : AppCompatActivity() {

    /**
     * Holds the appointments subscription so that onDestroy can dispose it before the callback
     * reaches the badge.
     */
    private var disposable = CompositeDisposable()
    /**
     * Each fragment is created once per activity and reused by every tab switch, so replace() puts
     * the same instance back in the container; the tags CHILDREN, PROVIDER, HISTORY and PROFILE
     * name them in the fragment manager.
     */
    var childrenListFragment = ChildrenListFragmentNew()
    var historyFragment = HistoryFragment()
    var profileFragment = ParentProfileFragment()
    var providerFragment = ProviderListFragment()

    var prefs: Prefs? = null

    private lateinit var historyViewModel: HistoryViewModel

    /**
     * navigation1 and badge are assigned in onCreate, but pubnub is only assigned once the FCM
     * token task succeeds.
     */
    companion object {
        lateinit var navigation1: BottomNavigationView
        lateinit var pubnub: PubNub

        lateinit var badge: View
    }

    private lateinit var userProfileViewModel: UserProfileViewModel

    /**
     * nav_profile opens the children list and nav_parent_profile opens profileFragment. Every tab
     * except nav_parent_profile sets ParentProfileFragment.checkCancel to true first. The listener
     * returns true for every id, so the tapped item is always marked as selected.
     */
    private val mOnNavigationItemSelectedListener =
        BottomNavigationView.OnNavigationItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_profile -> {
                    ParentProfileFragment.checkCancel = true
                    this.supportFragmentManager.beginTransaction()
                        .replace(R.id.frag_container, childrenListFragment, "CHILDREN").commit()
                }
                R.id.nav_providers -> {
                    ParentProfileFragment.checkCancel = true
                    this.supportFragmentManager.beginTransaction()
                        .replace(R.id.frag_container, providerFragment, "PROVIDER").commit()
                }
                R.id.nav_history -> {
                    ParentProfileFragment.checkCancel = true
                    this.supportFragmentManager.beginTransaction()
                        .replace(R.id.frag_container, historyFragment, "HISTORY").commit()
                }
                R.id.nav_parent_profile -> {
                    this.supportFragmentManager.beginTransaction()
                        .replace(R.id.frag_container, profileFragment, "PROFILE").commit()
                }
            }
            true
        }

    @SuppressLint("RestrictedApi")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_patient)

        prefs = Prefs(this)

        // initPubnub only registers an async listener, and Task listeners run on the main thread
        // after onCreate returns, so userProfileViewModel from addRepoModule is ready by then.
        // addNavigator must run before the badge is inflated because it assigns navigation1.
        initPubnub()
        createChannel()
        addRepoModule()
        addNavigator()
        getIntentValue()

        // The appointments result also arrives on the main thread after onCreate, by which time
        // badge has been assigned below.
        getAppointments()
        val intentFilter = IntentFilter(App.BOTTOM_PANEL)
        // Each broadcast re-applies the translated tab titles from App.hashMap.
        registerReceiver(receiver, intentFilter)

        // The layout is inflated with navigation1 as its parent only for layout params
        // (attachToRoot is false), then added to the bar by hand.
        badge =
            LayoutInflater.from(applicationContext).inflate(R.layout.layout_news_badge, navigation1, false)
        navigation1.addView(badge)
    }

    private fun getIntentValue() {
        val systemCreated = intent.getBooleanExtra("is_system_created", false)
        val appointmentView = intent.getBooleanExtra("appointment_view", false)
        val visitStarting = intent.getBooleanExtra("visit_starting", false)
        // Example: only visit_starting=true matches neither branch, so this method places no
        // fragment in the container.
        if (systemCreated || appointmentView) {
            startVisitsFragment()
        } else if (!visitStarting) {
            startChildrenFragment()
        }
    }

    private fun addNavigator() {
        navigation1 = findViewById(R.id.navigation)
        navigation1.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)

        // ColorStateList uses the first row that matches: active gives colorPrimaryDark, focused
        // gives colorAccent, and the empty row matches any state and gives colorPrimary. The empty
        // row must stay last or it would hide the others.
        val states = arrayOf(
            intArrayOf(android.R.attr.state_active),
            intArrayOf(android.R.attr.state_focused),
            intArrayOf()
        )
        val colors = intArrayOf(
            ContextCompat.getColor(this, R.color.colorPrimaryDark),
            ContextCompat.getColor(this, R.color.colorAccent),
            ContextCompat.getColor(this, R.color.colorPrimary)
        )
        val navigationViewColorStateList = ColorStateList(states, colors)
        navigation1.setItemIconTintList(navigationViewColorStateList)

        bottomPanelTranslator()

        (getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(
            (currentFocus ?: View(this)).windowToken,
            0
        )
    }

    private fun addRepoModule() {
        // Providers built on this activity's viewModelStore return the same view model after a
        // configuration change; the factories come from App.
        historyViewModel = ViewModelProvider(
            viewModelStore,
            (App.injectHistoryViewModelFactory())
        ).get(HistoryViewModel::class.java)

        userProfileViewModel = ViewModelProvider(
            viewModelStore,
            (App.injectUserProfileViewModelFactory())
        ).get(UserProfileViewModel::class.java)
    }

    /**
     * Each title is looked up in App.hashMap using the text of a string resource as the key. The
     * receiver calls this again, so the labels follow later changes to the map.
     */
    private fun bottomPanelTranslator() {
        val item1 = navigation1.menu.findItem(R.id.nav_profile)
        item1.setTitle(App.hashMap[this.resources.getString(R.string.home)])
        val item2 = navigation1.menu.findItem(R.id.nav_providers)
        item2.setTitle(App.hashMap[this.resources.getString(R.string.practices)])
        val item4 = navigation1.menu.findItem(R.id.nav_history)
        item4.setTitle(App.hashMap[this.resources.getString(R.string.appointments)])
        val item5 = navigation1.menu.findItem(R.id.nav_parent_profile)
        item5.setTitle(App.hashMap[this.resources.getString(R.string.myProfile)])
    }

    private fun startChildrenFragment() {
        //start child list fragment
        supportActionBar?.title = "Children"
        this.supportFragmentManager.beginTransaction()
            .replace(R.id.frag_container, childrenListFragment, "CHILDREN").commit()
    }

    private fun startVisitsFragment() {
        supportActionBar?.title = "Visits"
        this.supportFragmentManager.beginTransaction()
            .replace(R.id.frag_container, historyFragment, "HISTORY").commit()
    }

    private fun getAppointments() {
        // retry(2) resubscribes up to twice, so there are at most three attempts; an error after
        // that is dropped by the empty handler. Example: 3 appointments show "3" with the badge
        // visible; 0 sets the text "0" but hides the badge.
        disposable.add(historyViewModel.getAppointments()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .retry(2)
            .subscribe({ response ->
                if (isFinishing)
                    return@subscribe

                with(badge.findViewById(R.id.badge_text_view) as TextView) {
                    text = response.size.toString()
                    visibility = if (response.size > 0) View.VISIBLE else View.GONE
                }
            }, {
            })
        )
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    /**
     * After finish(), onDestroy runs without a configuration change, so it clears these fields
     * again and also deletes the stored patients.
     */
    private fun closeSession() {
        App.isLogged = false
        prefs!!.userStatus = 0
        prefs!!.loggedIn = false
        prefs!!.auth = ""
        prefs!!.userType = 0
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        // The exit item repeats closeSession's steps inline.
        return if (id == R.id.action_exit) {
            App.isLogged = false
            prefs!!.userStatus = 0
            prefs!!.loggedIn = false
            prefs!!.auth = ""
            prefs!!.userType = 0
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            true
        } else super.onOptionsItemSelected(item)
    }


    override fun onStart() {
        super.onStart()
        // Registered only between onStart and onStop, so events posted while the activity is
        // stopped do not reach these handlers.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    override fun onBackPressed() {
        // Back never leaves the screen; it asks for confirmation and "yes" ends the session. Each
        // label uses !!, so a key missing from App.hashMap throws a NullPointerException.
        AlertDialog.Builder(this)
            .setTitle(App.hashMap[this.resources.getString(R.string.info)]!!)
            .setMessage(App.hashMap[this.resources.getString(R.string.wanttologout)]!!)
            .setCancelable(false)
            .setNegativeButton(App.hashMap[this.resources.getString(R.string.no)]!!) { dialog, _ -> dialog.dismiss() }
            .setPositiveButton(App.hashMap[this.resources.getString(R.string.yes)]!!) { dialog, _ ->
                closeSession()
                dialog.dismiss()
            }
            .create()
            .show()
    }

    @SuppressLint("SetTextI18n")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(notification: NotifyChangeIcon) {
        navigation1.menu.getItem(2)

        with(badge.findViewById(R.id.badge_text_view) as TextView) {
            if (notification.hasAppointment)
                visibility = View.VISIBLE
            else
                visibility = View.GONE
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(closeSession: CloseSession) {
        closeSession()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(startHistoryFragment: StartHistoryFragment) {
        //start history fragment
        this.supportFragmentManager.beginTransaction()
            .replace(R.id.frag_container, historyFragment, "HISTORY").commit()
        // Setting selectedItemId also triggers the navigation listener for nav_history, which
        // replaces the container with historyFragment again and sets checkCancel to true.
        navigation1.selectedItemId = R.id.nav_history
    }


    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            bottomPanelTranslator()
        }
    }

    /**
     * This clears the same stored session fields as closeSession, drops stored patients and shuts
     * down the PubNub client, so a destroy for any reason but a configuration change (which
     * recreates the screen at once) ends the login.
     */
    override fun onDestroy() {
        // Disposing first stops the appointments callback from touching the badge after the
        // activity is gone.
        disposable.dispose()

        if (!isChangingConfigurations) {
            App.isLogged = false
            App.instance.deletePatientsFromDb()

            prefs!!.userStatus = 0
            prefs!!.loggedIn = false
            prefs!!.auth = ""
            prefs!!.userType = 0
        }

        pubnub.unsubscribeAll()
        pubnub.destroy()

        super.onDestroy()
    }

    private fun initPubnub() {
        // The token is fetched asynchronously; if the task fails, no PubNub client is built and no
        // push registration is made.
        FirebaseMessaging.getInstance().token
            .addOnCompleteListener { task ->
                if (!task.isSuccessful)
                    return@addOnCompleteListener

                // Get new FCM registration token
                val token = if (task.isSuccessful) {
                    task.result ?: ""
                } else
                    ""

                // The user id is a random UUID, so each run of this method builds a client under a
                // new PubNub user id; the keys are read from LoginActivity's fields.
                pubnub = PubNub(PNConfiguration(UserId(UUID.randomUUID().toString())).apply {
                    publishKey = LoginActivity.pubKey
                    subscribeKey = LoginActivity.subKey
                    isUseRandomInitializationVector = false
                    isSecure = true
                })

                // Push registration happens only when the user data has a non-null userChannelId,
                // which becomes the channel name.
                userProfileViewModel.getUserData()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .retry(2)
                    .subscribe({ response ->
                        response.userChannelId?.run {
                            sendRegistrationToPubNub(token, this)
                        }
                    }, {
                    })
            }

    }

    /**
     * Registers the FCM token as the device id for that single channel; the async result only logs
     * its status code, and any exception thrown while building the request is logged by Timber.
     */
    private fun sendRegistrationToPubNub(token: String?, channelName: String) {
        try {
            pubnub
                .addPushNotificationsOnChannels()
                .pushType(PNPushType.FCM)
                .channels(listOf(channelName))
                .deviceId(token)
                .async { result, status ->
                    Timber.d("-->PNStatus.getStatusCode = %s", status.statusCode)
                }
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    private fun createChannel() {
        // Create channel to show notifications.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelId = "default"
            val channelName = "default"
            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // IMPORTANCE_NONE means notifications posted to this "default" channel are not shown,
            // and VISIBILITY_SECRET hides them on the lock screen; recreating an existing channel
            // does not change its importance.
            notificationManager.createNotificationChannel(
                NotificationChannel(
                    channelId,
                    channelName, NotificationManager.IMPORTANCE_NONE
                ).apply {
                    lightColor = Color.TRANSPARENT
                    lockscreenVisibility = Notification.VISIBILITY_SECRET
                })
        }
    }
}
