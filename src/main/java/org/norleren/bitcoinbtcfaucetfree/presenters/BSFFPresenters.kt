/*
 * Callers may also enter at authenticate_and_go with an empty captcha token, which skips the
 * reCAPTCHA step but still fetches a fresh ID token.
 */
package org.norleren.bitcoinbtcfaucetfree.presenters

import android.support.v7.app.AppCompatActivity
import com.google.android.gms.safetynet.SafetyNet
import com.google.firebase.auth.FirebaseAuth

/**
 * Base of the screens' presenters: reCAPTCHA, then a fresh ID token, then go_action with action s.
 */
abstract class BSFFPresenters(private val activity: AppCompatActivity) {

    abstract fun go_action(idToken: String, captchaToken: String, s: String)

    abstract fun show_captcha_error()

    abstract fun show_auth_error()

    fun authenticate_and_go(auth: FirebaseAuth, captchaToken: String, s: String) {
        // With no signed-in user the auth error is reported and no token is requested.
        val user = auth.currentUser ?: return show_auth_error()
        // true forces a refresh instead of a cached token.
        user.getIdToken(true).addOnCompleteListener { task ->
            val idToken = if (task.isSuccessful) task.result.token else null
            // A failed task and a null token both end in the auth error.
            if (idToken != null) go_action(idToken, captchaToken, s) else show_auth_error()
        }
    }

    fun do_recaptcha_and_go(auth: FirebaseAuth, s: String) {
        // The listeners are registered with the activity, so the Tasks API drops them once it
        // stops.
        SafetyNet.getClient(activity).verifyWithRecaptcha("YOUR_RECAPTCHA_SITE_KEY")
            .addOnSuccessListener(activity) { response ->
                val token = response.tokenResult
                // An empty token counts as a captcha failure, the same as a failed request.
                if (token.isNotEmpty()) authenticate_and_go(auth, token, s) else show_captcha_error()
            }
            .addOnFailureListener(activity) { show_captcha_error() }
    }
}
