// Stand-in for Firebase Auth, not the real library: the signed-in user id lives in the app's SharedPreferences and is also the ID token.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.util.UUID

class FirebaseAuth private constructor() {
    val currentUser: FirebaseUser? get() = prefs().getString("uid", null)?.let { FirebaseUser(it) }

    @JvmName("currentUser")
    fun getCurrentUser() = currentUser

    fun signOut() = prefs().edit().remove("uid").apply()

    companion object {
        @JvmStatic fun getInstance() = FirebaseAuth()

        private fun prefs() = FirebaseApp.context.getSharedPreferences("firebase_auth", 0)

        // Called by the sign-in screen: a new user each time.
        internal fun signIn() = prefs().edit().putString("uid", "user-" + UUID.randomUUID()).apply()
    }
}

class FirebaseUser(val uid: String) {
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> = Tasks.forResult(GetTokenResult(uid))
}

class GetTokenResult(val token: String?)
