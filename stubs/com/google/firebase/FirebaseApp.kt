// Stand-in for Firebase's app holder, not the real library: the application context the Firebase stand-ins use.
package com.google.firebase

import android.app.ActivityThread
import android.content.Context

object FirebaseApp {
    // Set by FirebaseInitProvider; Robolectric does not start manifest providers, so then the running application.
    internal var appContext: Context? = null
    internal val context: Context get() = appContext ?: ActivityThread.currentApplication()
}
