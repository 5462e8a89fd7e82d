/*
 * Runs the extras screen: it loads one rewarded video ad and one native ad, offers buttons to
 * watch a video, play jokenpo or open another app, and shows balances from UserSP in the toolbar.
 * While ads load, hideScreen swaps the controls for a progress bar, and showScreen brings them
 * back from ad callbacks, a 5 second timer and dialog buttons. A video that reports onRewarded
 * before closing leads to presenter.authenticate_and_go, while a video closed without a reward
 * only shows a notice. The watch buttons appear only while can_get_more_norleren allows it, based
 * on a wait window and a per-window count kept in UserSP. Moving to another screen of the app
 * starts that activity and finishes this one.
 */
package org.norleren.bitcoinbtcfaucetfree.activities

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Point
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.design.internal.BottomNavigationItemView
import android.support.design.widget.BottomNavigationView
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.formats.MediaView
import com.google.android.gms.ads.formats.NativeAppInstallAd
import com.google.android.gms.ads.formats.NativeAppInstallAdView
import com.google.android.gms.ads.formats.NativeContentAd
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAd
import com.google.android.gms.ads.reward.RewardedVideoAdListener
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth

import java.util.Calendar

import org.jetbrains.anko.alert
import org.jetbrains.anko.intentFor
import org.norleren.bitcoinbtcfaucetfree.BSFFApp
import org.norleren.bitcoinbtcfaucetfree.R
import org.norleren.bitcoinbtcfaucetfree.Utils.UserSP
import org.norleren.bitcoinbtcfaucetfree.models.UserModel
import org.norleren.bitcoinbtcfaucetfree.presenters.ExtrasPresenter

class ExtrasActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before loadRewardedVideoAd runs. loadRewardedVideoAd, the watch click
     * handler and onDestroy all read it, so none of them may run before that assignment.
     */
    private lateinit var mRewardedVideoAd: RewardedVideoAd

    /**
     * Set in onCreate after the rewarded listener is installed. That listener reads it only when a
     * video closes, which needs a shown ad and so happens after onCreate has finished.
     */
    lateinit var auth : FirebaseAuth

    val app = BSFFApp.getInstance()

    /**
     * Built with this activity. The rewarded listener passes the auth instance to it to credit a
     * watched video.
     */
    val presenter = ExtrasPresenter(activity = this)

    /**
     * Registers the layout's headline, call-to-action and icon views with the ad view, then fills
     * them from the ad. The casts assume those ids hold a TextView, a Button and an ImageView.
     */
    private fun populateAppInstallAdView(nativeAppInstallAd: NativeAppInstallAd,
                                         adView: NativeAppInstallAdView) {

        // Set the ad assets.
        adView.headlineView = adView.findViewById(R.id.appinstall_headline)
        adView.callToActionView = adView.findViewById(R.id.appinstall_call_to_action)
        adView.iconView = adView.findViewById(R.id.appinstall_app_icon)

        (adView.headlineView as TextView).text = nativeAppInstallAd.headline

        (adView.callToActionView as Button).text = nativeAppInstallAd.callToAction
        (adView.iconView as ImageView).setImageDrawable(nativeAppInstallAd.icon.drawable)

        // This method tells the Google Mobile Ads SDK that you have finished
        // populating your native ad view with this native ad.
        adView.setNativeAd(nativeAppInstallAd)
    }

    /**
     * Fills the same app-install layout from a content ad. Both ad formats share the view with id
     * native_ad, so the parameter is a NativeAppInstallAdView here too.
     */
    private fun populateContentAdView(nativeContentAd: NativeContentAd,
                                      adView: NativeAppInstallAdView) {

        adView.headlineView = adView.findViewById(R.id.appinstall_headline)
        adView.callToActionView = adView.findViewById(R.id.appinstall_call_to_action)
        adView.iconView = adView.findViewById(R.id.appinstall_app_icon)
        // Only content ads register a media view; the app-install path leaves it unset.
        adView.mediaView = adView.findViewById<MediaView>(R.id.appinstall_media)

        (adView.headlineView as TextView).text = nativeContentAd.headline
        (adView.callToActionView as Button).text = nativeContentAd.callToAction

        // Without a logo, the first image is shown as the icon.
        val logoImage = nativeContentAd.logo

        if (logoImage == null) {
            (adView.iconView as ImageView).setImageDrawable(nativeContentAd.images.first().drawable)
        } else {
            (adView.iconView as ImageView).setImageDrawable(nativeContentAd.logo.drawable)
        }

        // Assign native ad object to the native view.
        adView.setNativeAd(nativeContentAd)
    }

    /**
     * Back goes to SplashScreenActivity instead of the previous entry. finish removes this screen
     * so repeated trips don't stack activities.
     */
    override fun onBackPressed() {
        startActivity(intentFor<SplashScreenActivity>())

        finish()
    }

    override fun onDestroy() {
        // The rewarded video instance is shared; destroying it here drops its hold on this screen.
        mRewardedVideoAd.destroy(this)
        super.onDestroy()
    }

    /**
     * The title shows the satoshi and norleren totals. The subtitle converts satoshi to BTC at
     * 1e-8 each, so 150000 satoshi gives "BTC: 0.00150000" with eight decimals.
     */
    fun update_toolbar () {
        findViewById<Toolbar>(R.id.toolbar).title = resources.getString(R.string.satoshis) + ": " + UserSP.total_satoshi.toString() + "  |  Norleren: " + UserSP.total_norleren.toString()
        findViewById<Toolbar>(R.id.toolbar).subtitle = String.format("BTC: %.8f", UserSP.total_satoshi * 0.00000001)
    }

    /**
     * True when the wait window since the last recorded watch has run out, or when fewer videos
     * than the per-window quota were watched. Example: with a 60 minute wait and the last watch
     * 1800 s ago, 3600 - 1800 = 1800 s are left, so the count decides: 2 of 3 watched gives true,
     * 3 of 3 gives false. After 4000 s the result is -400, which gives true whatever the count.
     */
    private fun can_get_more_norleren () : Boolean {
        val time_to_wait = UserSP.n_minutes_to_wait_to_watch_more_videos
        val last_timestamp = UserSP.timestamp_video_watched
        val n_to_watch = UserSP.n_videos_to_watch_per_time
        val n_watched = UserSP.n_video_watched_since_last_timestamp

        // These are epoch seconds, so timestamp_video_watched must also be stored in seconds for
        // the subtraction to mean elapsed time.
        val now = Calendar.getInstance().timeInMillis / 1000

        var time_to_wait_seconds = (time_to_wait * 60) - (now - last_timestamp)

        // Multiplying by 1000 keeps the sign, so this tests whether the window has expired.
        if (time_to_wait_seconds * 1000 <= 0) {
            return true
        }

        if (n_watched < n_to_watch) {
            return true
        } else {
            return false
        }
    }

    private fun loadRewardedVideoAd () {

        // The listener below captures this flag. It carries the onRewarded result over to
        // onRewardedVideoAdClosed for the video being shown.
        var isReward = false

        mRewardedVideoAd.rewardedVideoAdListener = object : RewardedVideoAdListener {

            // A loaded video lets the controls come back from behind the progress bar.
            override fun onRewardedVideoAdLoaded() {
                showScreen()
            }

            override fun onRewardedVideoAdOpened() {
            }

            override fun onRewardedVideoStarted() {
            }

            // Hides the controls first, then requests the next video so a later tap can find one
            // loaded.
            override fun onRewardedVideoAdClosed() {
                hideScreen()

                mRewardedVideoAd.loadAd ("YOUR_REWARDED_AD_UNIT_ID",
                        AdRequest.Builder().build()
                )

                // If the video closed without onRewarded, a dialog explains and the controls
                // return at once. If it was rewarded, the flag is reset before the presenter call
                // so the next video starts unrewarded. The controls then stay hidden until
                // showScreen runs again, from the reload's loaded or failed callback or from the
                // OK button of alert_get_norleren.
                if (!isReward) {
                    val title = resources.getString(R.string.dont_get_norleren)
                    val text = resources.getString(R.string.need_to_watch)
                    this@ExtrasActivity.alert(text, title) {
                        positiveButton("OK") {}
                    }.show()
                    showScreen()
                } else {
                    isReward = false
                    presenter.authenticate_and_go(auth, "", "go_reward_norleren_videos")
                }
            }

            // Only marks the flag; crediting waits for the close callback.
            override fun onRewarded(reward: RewardItem?) {
                isReward = true
            }

            override fun onRewardedVideoAdLeftApplication() {
            }

            // A failed load still restores the controls so the screen is not stuck on the progress
            // bar.
            override fun onRewardedVideoAdFailedToLoad(errorCode: Int) {
                showScreen()
            }
        }

        mRewardedVideoAd.loadAd ("YOUR_REWARDED_AD_UNIT_ID",
                AdRequest.Builder().build()
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_extras)

        val display = windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)

        // Screen height is in pixels. Below 500, the buttons and icons are forced to 50, also in
        // pixels, since LayoutParams sizes are pixels.
        val height = size.y

        // Must come before loadRewardedVideoAd, which sets its listener on this instance.
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this)

        loadRewardedVideoAd()

        if (height < 500) {

            findViewById<ImageButton>(R.id.play_jokenpo_image_button).layoutParams.height = 50
            findViewById<ImageButton>(R.id.play_jokenpo_image_button).layoutParams.width = 50

            findViewById<Button>(R.id.play_jokenpo_button).layoutParams.height = 50

            findViewById<ImageButton>(R.id.watch_videos_image_button).layoutParams.height = 50
            findViewById<ImageButton>(R.id.watch_videos_image_button).layoutParams.width = 50

            findViewById<Button>(R.id.watch_videos_button).layoutParams.height = 50

            findViewById<ImageView>(R.id.appinstall_app_icon).layoutParams.height = 50
            findViewById<ImageView>(R.id.appinstall_app_icon).layoutParams.width = 50

            findViewById<Button>(R.id.appinstall_call_to_action).layoutParams.height = 50

            findViewById<ImageButton>(R.id.get_eth_image_button).layoutParams.height = 50
            findViewById<ImageButton>(R.id.get_eth_image_button).layoutParams.width = 50

            findViewById<Button>(R.id.get_eth_button).layoutParams.height = 50
        }

        // Initialize Firebase Auth
        auth = FirebaseAuth.getInstance()

        // Obtain the FirebaseAnalytics instance.
        FirebaseAnalytics.getInstance(this)

        // Each format's callback fills the shared native_ad view and restores the screen. A
        // failure restores it too, so every outcome of this load ends the progress bar.
        val adLoader = AdLoader.Builder(this, "YOUR_NATIVE_AD_UNIT_ID")
                .forAppInstallAd{ ad : NativeAppInstallAd ->
                    // Show the ad.
                    populateAppInstallAdView(ad, findViewById<View>(R.id.native_ad) as NativeAppInstallAdView)

                    showScreen()
                }
                .forContentAd { ad : NativeContentAd ->
                    // Show the ad.
                    populateContentAdView(ad, findViewById<View>(R.id.native_ad) as NativeAppInstallAdView)

                    showScreen()
                }
                .withAdListener(object : AdListener() {
                    override fun onAdFailedToLoad(errorCode: Int) {
                        showScreen()

                        Log.d("falhou", "falhou")
                    }
                }).build()

        adLoader.loadAd(AdRequest.Builder().build())

        val toolbar = findViewById<Toolbar>(R.id.toolbar)

        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha)

        toolbar.setNavigationOnClickListener {
            startActivity(intentFor<SplashScreenActivity>())

            finish()
        }

        update_toolbar()

        // Fallback: if no ad callback arrives within 5 seconds, the controls return anyway. The
        // Handler is bound to the main thread's looper, so this runs after onCreate returns.
        Handler().postDelayed({
            showScreen()
        }, 5000)

        // The watch buttons start hidden and only showScreen makes them visible again, and only
        // while can_get_more_norleren is true.
        findViewById<ImageButton>(R.id.watch_videos_image_button).visibility = View.GONE
        findViewById<Button>(R.id.watch_videos_button).visibility = View.GONE

        // While more norleren can be earned, every control is hidden behind the progress bar until an
        // ad loads, an ad fails or the 5 second timer fires.
        if (can_get_more_norleren()) {
            hideScreen()
        }

        // One listener object serves both the text button and the image button; the handlers below
        // follow the same pattern.
        val SolveJokenpoScreenToGo = object : View.OnClickListener {
            override fun onClick(v: View?) {
                startActivity(intentFor<PreJokenpoActivity>())

                finish()
            }
        }
        findViewById<Button>(R.id.play_jokenpo_button).setOnClickListener(SolveJokenpoScreenToGo)
        findViewById<ImageButton>(R.id.play_jokenpo_image_button).setOnClickListener(SolveJokenpoScreenToGo)

        val SolveNorlerenAndGO = object : View.OnClickListener {
            override fun onClick(v: View?) {

                val title = resources.getString(R.string.watch_video_get_more)

                val text = resources.getString(R.string.you_have) + " " + UserSP.total_norleren.toString() + " Norleren"

                // With a video ready, OK shows it and Cancel restores the controls. Otherwise the
                // dialog only offers to wait, and a new load starts whose loaded or failed
                // callback also calls showScreen.
                if (mRewardedVideoAd.isLoaded()) {
                    this@ExtrasActivity.alert(text, title) {
                        positiveButton("OK") {
                            mRewardedVideoAd.show()
                        }
                        negativeButton(resources.getString(R.string.cancel)) {
                            showScreen()
                        }
                    }.show()
                } else {
                    this@ExtrasActivity.alert(text, title) {
                        positiveButton(resources.getString(R.string.need_to_wait)) {
                            showScreen()
                        }
                    }.show()
                    mRewardedVideoAd.loadAd ("YOUR_REWARDED_AD_UNIT_ID",
                            AdRequest.Builder().build()
                    )
                }
            }
        }
        findViewById<Button>(R.id.watch_videos_button).setOnClickListener(SolveNorlerenAndGO)
        findViewById<ImageButton>(R.id.watch_videos_image_button).setOnClickListener(SolveNorlerenAndGO)

        // Opens the app with the named package if it has a launch intent. Otherwise it opens that
        // app's store page, first through the store app's scheme and, if no activity handles that,
        // through the web page.
        val getEth = object : View.OnClickListener {
            override fun onClick(v: View?) {
                val launchIntent = packageManager.getLaunchIntentForPackage("org.norleren.litecoinlitoshifaucetfree")
                if (launchIntent != null) {
                    startActivity(launchIntent)//null pointer check in case package name was not found
                } else {
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "org.norleren.litecoinlitoshifaucetfree")))
                    } catch (anfe: ActivityNotFoundException) {
                        startActivity(Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=" + "org.norleren.litecoinlitoshifaucetfree")))
                    }

                }
            }
        }
        findViewById<Button>(R.id.get_eth_button).setOnClickListener(getEth)
        findViewById<ImageButton>(R.id.get_eth_image_button).setOnClickListener(getEth)

        // Index 1 is the second menu item, which marks this screen as current in the bottom bar.
        findViewById<BottomNavigationView>(R.id.navigation).menu.getItem(1).isChecked = true

        findViewById<BottomNavigationItemView>(R.id.navigation_home).setOnClickListener {
            startActivity(intentFor<SplashScreenActivity>())

            finish()
        }

        // Restarts this same activity, which reloads both ads.
        findViewById<BottomNavigationItemView>(R.id.navigation_extras).setOnClickListener {
            startActivity(intentFor<ExtrasActivity>())

            finish()
        }

        findViewById<BottomNavigationItemView>(R.id.navigation_withdraw).setOnClickListener {
            startActivity(intentFor<WithdrawActivity>())

            finish()
        }

    }

    /**
     * Hides every control and the native ad and shows the progress bar; showScreen undoes this.
     */
    private fun hideScreen() {
        findViewById<Button>(R.id.watch_videos_button).visibility = View.GONE
        findViewById<ImageButton>(R.id.watch_videos_image_button).visibility = View.GONE

        findViewById<Button>(R.id.play_jokenpo_button).visibility = View.GONE
        findViewById<ImageButton>(R.id.play_jokenpo_image_button).visibility = View.GONE

        findViewById<ImageButton>(R.id.get_eth_image_button).visibility = View.GONE
        findViewById<Button>(R.id.get_eth_button).visibility = View.GONE

        findViewById<NativeAppInstallAdView>(R.id.native_ad).visibility = View.GONE

        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
    }

    /**
     * The other controls and the native ad always return; the watch buttons return only while more
     * norleren can be earned.
     */
    fun showScreen () {
        if (can_get_more_norleren()) {
            findViewById<Button>(R.id.watch_videos_button).visibility = View.VISIBLE
            findViewById<ImageButton>(R.id.watch_videos_image_button).visibility = View.VISIBLE
        }

        findViewById<ImageButton>(R.id.get_eth_image_button).visibility = View.VISIBLE
        findViewById<Button>(R.id.get_eth_button).visibility = View.VISIBLE

        findViewById<Button>(R.id.play_jokenpo_button).visibility = View.VISIBLE
        findViewById<ImageButton>(R.id.play_jokenpo_image_button).visibility = View.VISIBLE

        findViewById<NativeAppInstallAdView>(R.id.native_ad).visibility = View.VISIBLE

        findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
    }

    private fun canPlayAgain(): Boolean {
        val time_to_wait = UserSP.jpk_time_to_wait
        val n_plays_per_time = UserSP.jkp_n_tries_per_time
        val last_play_timestamp = UserSP.jkp_last_timestamp
        val n_tries_since = UserSP.jkp_n_tries_since_last_timestamp

        var now = Calendar.getInstance().timeInMillis / 1000

        // Same window and quota rule as can_get_more_norleren, applied to the jokenpo tries.
        var time_to_wait_seconds = (time_to_wait * 60) - (now - last_play_timestamp)

        if (time_to_wait_seconds * 1000 <= 0) {
            return true
        }

        if (n_tries_since < n_plays_per_time) {
            return true
        } else {
            return false
        }
    }

    /**
     * Shows how many norleren the last reward gave, taken from userModel.user.last_norleren_get.
     * The isFinishing check skips the dialog while the activity is closing. OK rewrites the
     * toolbar from UserSP at the moment of the tap, then restores the controls.
     */
    fun alert_get_norleren(userModel: UserModel) {

        val title = resources.getString(R.string.result_title)

        val text = resources.getString(R.string.you_get) + " " + userModel.user.last_norleren_get.toString() + " norleren"

        if (!isFinishing) {
            this.alert(text, title) {
                positiveButton("OK") {
                    findViewById<Toolbar>(R.id.toolbar).title = resources.getString(R.string.satoshis) + ": " + UserSP.total_satoshi.toString() + "  |  Norleren: " + UserSP.total_norleren.toString()
                    findViewById<Toolbar>(R.id.toolbar).subtitle = String.format("BTC: %.8f", UserSP.total_satoshi * 0.00000001)

                    showScreen()
                }
            }.show()
        }
    }
}
