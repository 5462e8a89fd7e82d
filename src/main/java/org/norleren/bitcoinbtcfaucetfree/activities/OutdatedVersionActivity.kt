/*
 * Sends the user from this screen to a store listing for the package that Remote Config names.
 * onCreate starts two Remote Config fetches, reads new_version_package, then wires the button to
 * open that listing through the store app, falling back to the web page. The fetch listeners run
 * on the main thread only after onCreate returns, so the package read here comes from values
 * activated earlier or from the XML defaults, not from these fetches.
 */
package org.norleren.bitcoinbtcfaucetfree.activities

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import kotlinx.android.synthetic.main.activity_outdated_version.*
import org.norleren.bitcoinbtcfaucetfree.R

class OutdatedVersionActivity : AppCompatActivity() {

    /**
     * The default singleton, shared with any other code that calls getInstance.
     */
    private var mFirebaseRemoteConfig: FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // fetch with the default cache expiration
        mFirebaseRemoteConfig.fetch().addOnCompleteListener(this, object : OnCompleteListener<Void>{
            override fun onComplete(task: Task<Void>) {
                if (task.isSuccessful) {
                    // Fetched values take effect only once activated, and a failed fetch leaves
                    // the active set unchanged.
                    mFirebaseRemoteConfig.activateFetched();
                }
            }
        });
        // Set default Remote Config parameter values.
        mFirebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults)
        // fetch again with a one-second cache expiration
        mFirebaseRemoteConfig.fetch(1).addOnCompleteListener(this, object : OnCompleteListener<Void>{
            override fun onComplete(task: Task<Void>) {
                if (task.isSuccessful) {
                    mFirebaseRemoteConfig.activateFetched();
                }
            }
        });


        val new_version_package =  mFirebaseRemoteConfig.getString("new_version_package")
        setContentView(R.layout.activity_outdated_version)


        outdated_version_button.setOnClickListener(View.OnClickListener {
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + new_version_package))
                startActivity(intent)
            }
            catch (e: ActivityNotFoundException) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + new_version_package))
                startActivity(intent)
            }
        })


    }


}
