// Replacement for Firebase Remote Config: the active values are the defaults XML; a fetch brings nothing new.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import org.xmlpull.v1.XmlPullParser

class FirebaseRemoteConfig private constructor() {
    private val values = HashMap<String, String>()

    // <defaultsMap><entry><key>k</key><value>v</value></entry>...</defaultsMap>
    fun setDefaults(resourceId: Int) {
        val p = FirebaseApp.context.resources.getXml(resourceId)
        var tag = ""
        var key = ""
        while (p.next() != XmlPullParser.END_DOCUMENT) when (p.eventType) {
            XmlPullParser.START_TAG -> tag = p.name
            XmlPullParser.END_TAG -> tag = ""
            XmlPullParser.TEXT -> if (tag == "key") key = p.text else if (tag == "value") values[key] = p.text
        }
    }

    fun fetch(): Task<Void> = Tasks.forResult(null)
    fun fetch(cacheExpirationSeconds: Long) = fetch()
    /**
     * Always true here; the real method returns false when no fetched values are waiting to be
     * activated.
     */
    fun activateFetched() = true
    fun getString(key: String) = values[key] ?: ""

    companion object {
        private val instance = FirebaseRemoteConfig()
        @JvmStatic fun getInstance() = instance
    }
}
