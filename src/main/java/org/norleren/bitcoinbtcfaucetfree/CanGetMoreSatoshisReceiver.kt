/*
 * Posts a notification whenever this receiver gets a broadcast. onReceive builds an intent that
 * opens SplashScreenActivity and hands it to NotificationUtil.create under id 1, with two string
 * resources as title and text.
 */
package org.norleren.bitcoinbtcfaucetfree

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import org.norleren.bitcoinbtcfaucetfree.activities.SplashScreenActivity
import org.norleren.bitcoinbtcfaucetfree.util.NotificationUtil

class CanGetMoreSatoshisReceiver: BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Log.d("NOHI", "entrou no receiver")
        // Shadows the received intent, so nothing from the incoming broadcast is read.
        val intent = Intent(context, SplashScreenActivity::class.java)
        val nStringTitle = context.resources.getString(R.string.cant_get_more)
        val nStringText = context.resources.getString(R.string.the_wait_is_out)
        NotificationUtil.create(context, 1, intent, R.mipmap.ic_launcher,
            nStringTitle, nStringText)
    }

}
