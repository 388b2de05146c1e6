/*
 * Drives a fingerprint prompt by restyling its title, message and icon views as authentication
 * callbacks arrive. startListening begins a session with the given crypto object, and the
 * framework then calls the overrides below. An error or a failed match shows a message, and the
 * reset runnable reverts it after 1600 ms. An error that was not self-cancelled also calls
 * callback.onError after that same delay. Success shows a confirmation, broadcasts the fingerprint
 * login action at once and calls onAuthenticated 1300 ms later. All displayed text is looked up in
 * App.hashMap, keyed by resource strings.
 */
package com.renrovel.anytimetelemedicine.fingerprint

import android.content.Context
import android.content.Intent
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import androidx.core.os.CancellationSignal

import com.renrovel.anytimetelemedicine.App
import com.renrovel.anytimetelemedicine.R
import com.renrovel.anytimetelemedicine.view.LoginActivity
import com.renrovel.anytimetelemedicine.viewmodel.UserListViewModel

import io.reactivex.disposables.CompositeDisposable

class FingerprintController(
    private val fingerprintManager: FingerprintManagerCompat,
    private val callback: Callback,
    private val title: TextView,
    private val subtitle: TextView,
    private val errorText: TextView,
    private val icon: ImageView
) : FingerprintManagerCompat.AuthenticationCallback() {

    private var cancellationSignal: CancellationSignal? = null
    /**
     * Set before cancelling so onAuthenticationError stays silent for a cancellation this class
     * caused. It is reset in startListening so that real errors in a new session are shown.
     */
    private var selfCancelled: Boolean = false
    private var userListViewModel: UserListViewModel = App.injectUserListViewModel()
    val disposeBag = CompositeDisposable()

    /**
     * Restores the idle prompt. It is posted once at construction and rescheduled by every
     * showError.
     */
    private val resetErrorTextRunnable = Runnable {
        title.text = context.getString(R.string.touch_id_title)
        title.setTextColor(
            ContextCompat.getColor(
                title.context,
                R.color.colorPrimary
            )
        )
        // App.hashMap must hold an entry for this key, or the !! throws.
        errorText.text = App.hashMap[context.resources.getString(R.string.loggingwithtouch)]!!
        errorText.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary))
        icon.setImageResource(R.drawable.ic_fingerprint)
    }

    init {
        // Posted to the view's queue rather than run inline, so the idle text is applied on the UI
        // thread.
        errorText.post(resetErrorTextRunnable)
    }

    private val isFingerprintAuthAvailable: Boolean
        get() = fingerprintManager.isHardwareDetected && fingerprintManager.hasEnrolledFingerprints()


    fun startListening(cryptoObject: FingerprintManagerCompat.CryptoObject) {
        // Without hardware or an enrolled fingerprint, nothing starts and no callback ever fires,
        // so the views keep the idle text.
        if (!isFingerprintAuthAvailable) {
            return
        }
        cancellationSignal = CancellationSignal()
        selfCancelled = false
        fingerprintManager.authenticate(cryptoObject, 0, cancellationSignal!!, this, null)
    }

    fun stopListening() {
        // A second call is a no-op because the signal is nulled after cancelling.
        if (cancellationSignal != null) {
            selfCancelled = true
            cancellationSignal!!.cancel()
            cancellationSignal = null
        }

    }

    private fun showError(text: CharSequence) {
        icon.setImageResource(R.drawable.ic_error)
        title.text = App.hashMap[context.resources.getString(R.string.oops)]
        title.setTextColor(ContextCompat.getColor(title.context, R.color.colorPrimary))
        errorText.text = text
        errorText.setTextColor(
            ContextCompat.getColor(
                errorText.context,
                R.color.colorPrimary
            )
        )
        // Removing the pending reset first restarts the timeout. For example, errors at 0 and 1000
        // ms keep the message until 2600 ms.
        errorText.removeCallbacks(resetErrorTextRunnable)
        errorText.postDelayed(resetErrorTextRunnable, ERROR_TIMEOUT_MILLIS)
    }

    override fun onAuthenticationError(errMsgId: Int, errString: CharSequence?) {
        // errString is ignored, and the same problem text as for a failed match is shown.
        if (!selfCancelled) {
            showError(App.hashMap[context.resources.getString(R.string.problemverifying)]!!)
            // The delay matches ERROR_TIMEOUT_MILLIS, so onError fires as the message reverts.
            icon.postDelayed({
                callback.onError()
            }, ERROR_TIMEOUT_MILLIS)
        }
    }

    override fun onAuthenticationSucceeded(result: FingerprintManagerCompat.AuthenticationResult?) {
        // Cancels a pending reset so the success state is not overwritten by the idle prompt.
        errorText.removeCallbacks(resetErrorTextRunnable)
        title.text = App.hashMap[context.resources.getString(R.string.success)]
        title.setTextColor(ContextCompat.getColor(title.context, R.color.colorPrimary))
        icon.setImageResource(R.drawable.ic_check_circle)
        errorText.setTextColor(
            ContextCompat.getColor(
                errorText.context,
                R.color.colorPrimary
            )
        )
        errorText.text =
            App.hashMap[context.resources.getString(R.string.fingerprintrecognized)]
        icon.postDelayed({
            callback.onAuthenticated()
        }, SUCCESS_DELAY_MILLIS)

        // The broadcast goes out immediately, before the delayed onAuthenticated call.
        setLoginFinger()
    }

    // Broadcasts the fingerprint login action to LoginActivity
    private fun setLoginFinger(){
        val intent = Intent(LoginActivity.FINGER_LOGIN)
        context.sendBroadcast(intent)
    }

    override fun onAuthenticationHelp(helpMsgId: Int, helpString: CharSequence?) {
        // helpString is not shown; help events display the generic problem message instead.
        showError(App.hashMap[context.resources.getString(R.string.problemverifying)]!!)
    }

    override fun onAuthenticationFailed() {
        showError(App.hashMap[context.resources.getString(R.string.problemverifying)]!!)
    }

    fun setTitle(title: CharSequence) {
        this.title.text = title
    }

    fun setSubtitle(subtitle: CharSequence) {
        this.subtitle.text = subtitle
    }

    /**
     * errorText's context is used for string lookups and for the broadcast.
     */
    private val context: Context
        get() = errorText.context

    interface Callback {
        fun onAuthenticated()
        fun onError()
    }

    companion object {
        private val ERROR_TIMEOUT_MILLIS: Long = 1600
        private val SUCCESS_DELAY_MILLIS: Long = 1300
    }
}
