/*
 * Shows a fingerprint prompt as a dialog and runs the sensor while the dialog is on screen. The
 * dialog_fingerprint views go to FingerprintController, together with the title and subtitle from
 * the arguments. Listening starts in onResume with a fresh cipher on a key-store key that needs
 * user authentication, and stops in onPause. The controller calls back on success or on error, and
 * either way the dialog dismisses itself. FingerPrintActivity also uses the companion's
 * createCryptoObject.
 */
package com.renrovel.anytimetelemedicine.fingerprint

import android.os.Bundle
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import androidx.fragment.app.DialogFragment
import com.renrovel.anytimetelemedicine.R
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

/**
 * Asks for a fingerprint; FingerprintController shows the progress and, on success, broadcasts
 * the fingerprint login. The dialog closes when the controller reports success or an error.
 */
class FingerprintDialog : DialogFragment(), FingerprintController.Callback {

    private lateinit var controller: FingerprintController

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.dialog_fingerprint, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        controller = FingerprintController(
            FingerprintManagerCompat.from(requireContext()),
            this,
            view.findViewById<TextView>(R.id.titleTextView),
            view.findViewById<TextView>(R.id.subtitleTextView),
            view.findViewById<TextView>(R.id.errorTextView),
            view.findViewById<ImageView>(R.id.iconFAB)
        )
        // Both arguments are required; newInstance is what puts them into the bundle.
        controller.setTitle(requireArguments().getString(ARG_TITLE)!!)
        controller.setSubtitle(requireArguments().getString(ARG_SUBTITLE)!!)
    }

    override fun onResume() {
        super.onResume()
        // A new crypto object is built on every resume, so each listening session starts from a
        // freshly initialised cipher.
        controller.startListening(createCryptoObject())
    }

    override fun onPause() {
        super.onPause()
        // Stopping here releases the sensor whenever the dialog leaves the foreground.
        controller.stopListening()
    }

    override fun onAuthenticated() {
        // dismissAllowingStateLoss is used because the callback may come after the host saved its
        // state, when a plain dismiss would throw.
        dismissAllowingStateLoss()
    }

    override fun onError() {
        dismissAllowingStateLoss()
    }

    companion object {
        const val FRAGMENT_TAG = "FingerprintDialog"
        private const val ARG_TITLE = "title"
        private const val ARG_SUBTITLE = "subtitle"
        private const val KEY_NAME = "fingerprint_login"
        private const val ANDROID_KEY_STORE = "AndroidKeyStore"

        fun newInstance(title: String, subtitle: String): FingerprintDialog =
            FingerprintDialog().apply {
                arguments = Bundle().apply {
                    putString(ARG_TITLE, title)
                    putString(ARG_SUBTITLE, subtitle)
                }
            }

        /** A cipher on a key that needs the fingerprint, kept in the Android key store. */
        fun createCryptoObject(): FingerprintManagerCompat.CryptoObject {
            // Uses AES in CBC mode with PKCS7 padding, the same block mode and padding the key is
            // generated with. A mismatch would make init fail.
            val cipher = Cipher.getInstance("${KeyProperties.KEY_ALGORITHM_AES}/${KeyProperties.BLOCK_MODE_CBC}/${KeyProperties.ENCRYPTION_PADDING_PKCS7}")
                .apply {
                    try {
                        init(Cipher.ENCRYPT_MODE, androidKeyStoreKey())
                    } catch (e: KeyPermanentlyInvalidatedException) {
                        KeyStore.getInstance(ANDROID_KEY_STORE).apply { load(null) }.deleteEntry(KEY_NAME)
                        init(Cipher.ENCRYPT_MODE, androidKeyStoreKey())
                    }
                }
            return FingerprintManagerCompat.CryptoObject(cipher)
        }

        private fun androidKeyStoreKey(): SecretKey {
            val keyStore = KeyStore.getInstance(ANDROID_KEY_STORE)
            keyStore.load(null)
            // The key is generated only the first time, under KEY_NAME, and is reused after that.
            if (!keyStore.containsAlias(KEY_NAME)) {
                KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE).apply {
                    // Requiring user authentication means the key works only after the user
                    // authenticates, which ties the cipher to the fingerprint.
                    init(
                        KeyGenParameterSpec.Builder(KEY_NAME, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                            .setUserAuthenticationRequired(true)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                            .build()
                    )
                }.generateKey()
            }
            return keyStore.getKey(KEY_NAME, null) as SecretKey
        }
    }
}
