// Stand-in for FirebaseUI Auth, not the real library: the sign-in intent opens SignInActivity, which signs a new user in at once.
package com.firebase.ui.auth

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth

class AuthUI private constructor() {
    fun createSignInIntentBuilder() = SignInIntentBuilder()

    class SignInIntentBuilder {
        fun setAvailableProviders(providers: List<IdpConfig>) = this
        fun build() = Intent(FirebaseApp.context, SignInActivity::class.java)
    }

    class IdpConfig {
        class GoogleBuilder { fun build() = IdpConfig() }
    }

    companion object { @JvmStatic fun getInstance() = AuthUI() }
}

class SignInActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        FirebaseAuth.signIn()
        setResult(RESULT_OK)
        finish()
    }
}
