// Stand-in for Firebase Analytics, not the real library: records nothing.
package com.google.firebase.analytics

import android.content.Context

class FirebaseAnalytics private constructor() {
    companion object { @JvmStatic fun getInstance(context: Context) = FirebaseAnalytics() }
}
