/*
 * Tracks whether another party is present on the visit's channel and shows a waiting or arrived
 * status. The keys come from ChatAndVisitViewModel.getChatApiKey. Once they arrive, a PubNub
 * client subscribes to the channel with presence. Presence events from any other user id flip
 * clinicianJoined and refresh the labels, and the first join also posts RemoveCancelButton.
 * joinRoom is called both on view creation and on InitVideoModeEvent, and the joining flag
 * together with the existing client keep it to one client. The client is torn down only in
 * onDestroy, so it outlives the view.
 */
package com.renrovel.anytimetelemedicine.view.patient.visit

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.pubnub.api.PNConfiguration
import com.pubnub.api.PubNub
import com.pubnub.api.UserId
import com.pubnub.api.callbacks.SubscribeCallback
import com.pubnub.api.models.consumer.PNStatus
import com.pubnub.api.models.consumer.objects_api.channel.PNChannelMetadataResult
import com.pubnub.api.models.consumer.objects_api.membership.PNMembershipResult
import com.pubnub.api.models.consumer.objects_api.uuid.PNUUIDMetadataResult
import com.pubnub.api.models.consumer.pubsub.PNMessageResult
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult
import com.pubnub.api.models.consumer.pubsub.PNSignalResult
import com.pubnub.api.models.consumer.pubsub.files.PNFileEventResult
import com.pubnub.api.models.consumer.pubsub.message_actions.PNMessageActionResult
import com.renrovel.anytimetelemedicine.App
import com.renrovel.anytimetelemedicine.R
import com.renrovel.anytimetelemedicine.util.InitVideoModeEvent
import com.renrovel.anytimetelemedicine.util.RemoveCancelButton
import com.renrovel.anytimetelemedicine.viewmodel.ChatAndVisitViewModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import timber.log.Timber
import java.util.UUID

/**
 * The video side of a visit. The call's media is a device and is not carried here: the room is
 * the presence on the visit's channel, so another party joining it is the clinician arriving,
 * which is posted as RemoveCancelButton. Arguments: COMM_CHANNEL_ID and USER_DISPLAY_NAME (see
 * ChatAndVisitActivity.startVideoFragment).
 */
class VideoFragment : Fragment() {
    private lateinit var commChannelId: String
    private var userDisplayName: String? = null
    /**
     * A fresh id for each fragment instance. Comparing against it filters out this device's own
     * presence events, and a recreated fragment joins as a new user.
     */
    private val ownUuid = UUID.randomUUID().toString()
    /**
     * Non-null only after a successful join, and its presence blocks any further join.
     */
    private var pubNub: PubNub? = null
    /**
     * True while the key request is in flight, so a second call cannot start a second client.
     */
    private var joining = false
    /**
     * Set by any other user's join and cleared by a leave or timeout. It decides both status
     * texts.
     */
    private var clinicianJoined = false
    private val disposable = CompositeDisposable()
    /**
     * Presence callbacks are posted through this handler so that onPresence and its view updates
     * run on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private lateinit var videoStatusTextView: TextView
    private lateinit var tvParticipantName: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The channel id is required, and a missing argument throws here.
        commChannelId = requireArguments().getString(WaitingActivity.COMM_CHANNEL_ID)!!
        userDisplayName = requireArguments().getString(WaitingActivity.USER_DISPLAY_NAME)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_status, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        videoStatusTextView = view.findViewById(R.id.videoStatusTextView)
        tvParticipantName = view.findViewById(R.id.tvParticipantName)
        showStatus()
        // The status is shown before joining, so the screen starts in the waiting state.
        joinRoom()
    }

    override fun onStart() {
        super.onStart()
        // Registered only while the fragment is started, so an InitVideoModeEvent posted while it
        // is stopped never reaches it.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    /**
     * Entering video mode joins the room again if joining failed before; repeated events change
     * nothing else.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: InitVideoModeEvent) {
        joinRoom()
        showStatus()
    }

    private fun joinRoom() {
        if (joining || pubNub != null) return
        joining = true
        // The view model is scoped to this fragment's own store.
        val chatAndVisitViewModel = ViewModelProvider(viewModelStore, App.injectChatAndVisitViewModelFactory())
            .get(ChatAndVisitViewModel::class.java)
        disposable.add(chatAndVisitViewModel.getChatApiKey().subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ chatApi ->
                val configuration = PNConfiguration(UserId(ownUuid)).apply {
                    publishKey = chatApi.publishKey
                    subscribeKey = chatApi.subscribeKey
                    // isSecure makes the client connect over TLS.
                    isSecure = true
                }
                pubNub = PubNub(configuration).apply {
                    addListener(roomListener)
                    // withPresence makes join, leave and timeout events for the channel reach
                    // roomListener.presence.
                    subscribe().channels(listOf(commChannelId)).withPresence().execute()
                }
                // Cleared on both outcomes. After an error pubNub stays null, so the next
                // InitVideoModeEvent tries again.
                joining = false
            }, { error ->
                Timber.w(error)
                joining = false
            })
        )
    }

    private fun showStatus() {
        // Before any join, the screen shows the waitingRoom text and the parent's display name.
        // After a join it shows clinicianHasArrived and App.physicianName.
        videoStatusTextView.text =
            App.hashMap[getString(if (clinicianJoined) R.string.clinicianHasArrived else R.string.waitingRoom)]
        tvParticipantName.text = if (clinicianJoined) App.physicianName else userDisplayName
    }

    /**
     * Any other user counts as the clinician. A repeated join posts RemoveCancelButton only once,
     * until a leave or timeout resets the flag. Other event names are ignored.
     */
    private fun onPresence(event: String?) {
        when (event) {
            "join" -> if (!clinicianJoined) {
                clinicianJoined = true
                showStatus()
                EventBus.getDefault().post(RemoveCancelButton())
            }
            "leave", "timeout" -> {
                clinicianJoined = false
                showStatus()
            }
        }
    }

    private val roomListener = object : SubscribeCallback() {
        override fun presence(pubnub: PubNub, presence: PNPresenceEventResult) {
            if (presence.uuid != ownUuid) {
                mainHandler.post { onPresence(presence.event) }
            }
        }

        // The remaining callbacks are required overrides that do nothing.
        override fun status(pubnub: PubNub, pnStatus: PNStatus) {}

        override fun message(pubnub: PubNub, pnMessageResult: PNMessageResult) {}

        override fun signal(pubnub: PubNub, pnSignalResult: PNSignalResult) {}

        override fun uuid(pubnub: PubNub, pnUUIDMetadataResult: PNUUIDMetadataResult) {}

        override fun channel(pubnub: PubNub, pnChannelMetadataResult: PNChannelMetadataResult) {}

        override fun membership(pubnub: PubNub, pnMembershipResult: PNMembershipResult) {}

        override fun messageAction(pubnub: PubNub, pnMessageActionResult: PNMessageActionResult) {}

        override fun file(pubnub: PubNub, pnFileEventResult: PNFileEventResult) {}
    }

    override fun onDestroyView() {
        // Drops presence updates already queued for the view being destroyed.
        mainHandler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Clearing first stops a pending key request from creating a client after the fragment is
        // gone.
        disposable.clear()
        pubNub?.unsubscribeAll()
        pubNub?.destroy()
        super.onDestroy()
    }
}
