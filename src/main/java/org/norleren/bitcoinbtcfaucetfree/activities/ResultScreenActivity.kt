/*
 * Shows the outcome of a faucet claim: it reads tokens and bonus flags from the launching intent,
 * sends one of three claim requests, and shows the result in a dialog and in the toolbar. onCreate
 * shows a progress bar and hides the play-again button. For a normal claim it then calls
 * getSatoshiData at once; for a special or redeem bonus it first waits for an interstitial ad to
 * close or fail to load. getSatoshiData picks solveGetSatoshi, solveSpecialBonus or
 * solveRedeemBonus, and each stores the returned user through updateUserSP before calling its
 * matching show method, while every non-2xx outcome goes to showScreenError. update_toolbar reads
 * its totals from UserSP, and a normal claim also schedules a reminder alarm.
 */
package org.norleren.bitcoinbtcfaucetfree.activities

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.os.Bundle
import android.os.SystemClock
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.VideoController
import com.google.android.gms.ads.formats.MediaView
import com.google.android.gms.ads.formats.NativeAppInstallAd
import com.google.android.gms.ads.formats.NativeAppInstallAdView
import com.google.android.gms.ads.formats.NativeContentAd
import com.google.firebase.analytics.FirebaseAnalytics
import com.livinglifetechway.k4kotlin_retrofit.RetrofitCallback
import com.livinglifetechway.k4kotlin_retrofit.enqueue

import org.jetbrains.anko.alert
import org.norleren.bitcoinbtcfaucetfree.BSFFApp
import org.norleren.bitcoinbtcfaucetfree.CanGetMoreSatoshisReceiver
import org.norleren.bitcoinbtcfaucetfree.R
import org.norleren.bitcoinbtcfaucetfree.Utils.UserSP
import org.norleren.bitcoinbtcfaucetfree.Utils.updateUserSP
import org.norleren.bitcoinbtcfaucetfree.models.SatoshiApi
import org.norleren.bitcoinbtcfaucetfree.models.ServiceGenerator
import org.norleren.bitcoinbtcfaucetfree.models.UserModel

class ResultScreenActivity : AppCompatActivity() {
    /**
     * Both tokens come from intent extras in onCreate and are handed to ServiceGenerator for every
     * claim request, so they must be set before getSatoshiData runs.
     */
    lateinit var captchaToken: String;
    lateinit var idToken: String;
    val app =  BSFFApp.getInstance();
    /**
     * These flags choose the request in getSatoshiData; redeemCode stays empty unless redeemBonus
     * is true, because only then is its extra read.
     */
    var specialBonus = false
    var redeemBonus = false
    var redeemCode = ""
    var captchaL = false;
    /**
     * Set just before the interstitial is shown and cleared when it closes; onStop checks it to
     * decide whether to finish.
     */
    private var interstitialShowing = false

    /**
     * Back opens a fresh splash screen and closes this one instead of returning to whatever
     * launched it.
     */
    override fun onBackPressed() {
        startActivity(Intent(this, SplashScreenActivity::class.java));
        finish()
    }

    /**
     * Finishing on stop means this screen never returns from the back stack; every exit starts a
     * fresh screen instead. The bonus interstitial is the exception: it covers this screen, which
     * sends the claim and shows its result once the ad is closed.
     */
    override fun onStop() {
        super.onStop()
        if (!interstitialShowing) {
            finish()
        }
    }

    fun showCaptchaError(){
        val error_tittle = resources.getString(R.string.captcha_error_title)
        val error_message = resources.getString(R.string.captcha_error_message)

        if (!isFinishing) {
            alert(error_message, error_tittle) {
                positiveButton("OK") {
                    recreate()
                    startActivity(Intent(this@ResultScreenActivity, SplashScreenActivity::class.java));
                    finish()
                }
            }.show()
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_result_screen)

        // Display height in pixels; under 500 the native ad media view is given a fixed height of
        // 150 pixels.
        val display = windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        val device_height = size.y

        // Shrink the native ad media on small screens
        if (device_height < 500){
            val adLayout: MediaView = findViewById(R.id.appinstall_media)
            val params = adLayout.layoutParams
            params.height = 150
        }

        FirebaseAnalytics.getInstance(this)

        captchaToken = intent.getStringExtra("captchaToken");
        idToken = intent.getStringExtra("idToken");
        specialBonus = intent.getBooleanExtra("specialBonus", false);
        redeemBonus = intent.getBooleanExtra("redeemBonus", false);

        if(redeemBonus) {
            redeemCode = intent.getStringExtra("redeemCode");
        }

        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            startActivity(Intent(this@ResultScreenActivity, SplashScreenActivity::class.java));
            finish()
        }

        // The toolbar shows the stored totals right away, before any reply arrives; hideScreen
        // then shows the spinner and hides play-again while the request runs.
        update_toolbar()
        hideScreen();

        if(!specialBonus && !redeemBonus) {
            getSatoshiData()
        } else {
            // Bonus claims are requested after the interstitial ad is closed or fails to load
            val interstitialAd = InterstitialAd(this);
            interstitialAd.adUnitId = "YOUR_INTERSTITIAL_AD_UNIT_ID"
            interstitialAd.loadAd(AdRequest.Builder().build());
            interstitialAd.adListener = object: AdListener() {
                override fun onAdLoaded() {
                    // The flag is set before show() so that onStop, reached when the ad covers
                    // this screen, does not finish the activity.
                    interstitialShowing = true
                    interstitialAd.show();
                }

                override fun onAdFailedToLoad(errorCode: Int) {
                    getSatoshiData()
                }

                override fun onAdClosed() {
                    // Clearing the flag restores finish-on-stop, and the claim is sent only now,
                    // so its result dialog appears after the ad is gone.
                    interstitialShowing = false
                    getSatoshiData()
                }
            }
        }


        // Play-again opens ExtrasActivity and closes this screen; the button becomes visible only
        // after a result or an error.
        var play_again_btn = findViewById<Button>(R.id.play_again);
        play_again_btn.setOnClickListener {
            startActivity(Intent(this@ResultScreenActivity, ExtrasActivity::class.java));
            finish()
        }

        // The native ad loads on its own, apart from the claim, and either ad format is rendered
        // into the same native_ad view.
        val builder = AdLoader.Builder(this, "YOUR_NATIVE_AD_UNIT_ID")
        builder.forAppInstallAd { appInstallAd ->
            populateAppInstallAdView(appInstallAd, findViewById(R.id.native_ad))
        }
            .forContentAd { contentAd ->
                populateContentAdView(contentAd, findViewById(R.id.native_ad))
            }

        val adLoader = builder.build()
        val adRequest = AdRequest.Builder().build()
        adLoader.loadAd(adRequest)
    }

    private fun hideScreen() {
        var progress_bar = findViewById(R.id.progressBar) as ProgressBar;
        progress_bar.visibility = View.VISIBLE;

        //hide button
        var play_again_btn = findViewById(R.id.play_again) as Button;
        play_again_btn.visibility = View.INVISIBLE;
    }

    /**
     * OK returns to the splash screen. The isFinishing check keeps the dialog from being shown for
     * an activity that is already going away, which Android rejects with a bad window token.
     */
    fun showUnknowError(){
        val error_tittle = resources.getString(R.string.unknown_error_title)
        val error_message = resources.getString(R.string.unknown_error_message)

        var dialog = alert(error_message, error_tittle) {
            positiveButton("OK") {
                startActivity(Intent(this@ResultScreenActivity, SplashScreenActivity::class.java));
                finish()
            }
        }

        if (!isFinishing) {
            dialog.show();
        }
    }

    /**
     * Shows a normal claim result. The message joins the you_get string,
     * userModel.user.last_satoshi_get and the satoshis string; for example, a claim of 50 gives
     * "<you_get> 50 <satoshis>".
     */
    internal fun showScreen(userModel: UserModel) {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        var progress_bar = findViewById(R.id.progressBar) as ProgressBar;
        progress_bar.visibility = View.INVISIBLE;

        //show button
        var play_again_btn = findViewById(R.id.play_again) as Button;
        play_again_btn.visibility = View.VISIBLE;

        val alert_title = resources.getString(R.string.result_title)

        val you_get = resources.getString(R.string.you_get)
        val sat = resources.getString(R.string.satoshis)
        val alert_message = "${you_get} ${userModel.user.last_satoshi_get} ${sat}"

        val dialog = alert(alert_message, alert_title) {
            positiveButton("OK") { }
        }

        if (!isFinishing) {
            dialog.show();
        }

        update_toolbar()

        // Notify the user once the claim wait time has passed
        val mBroadcastIntent = Intent(this, CanGetMoreSatoshisReceiver::class.java)
        // Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent on every claim, so
        // AlarmManager.set replaces any earlier pending reminder instead of adding a second one.
        val broadcast = PendingIntent.getBroadcast(this, 0, mBroadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The wait time in minutes is turned into milliseconds, plus a 10-second margin: a wait of
        // 5 gives 5 * 60000 + 10000 = 310000 ms.
        val millis = UserSP.claim_time_to_wait * 60000 + 10000

        // Elapsed realtime counts from boot, including deep sleep, and the WAKEUP type wakes the
        // device to deliver the broadcast. The safe cast skips the alarm if the service is not an
        // AlarmManager.
        val futureInMillis = SystemClock.elapsedRealtime() + millis
        val alarmManager = (getSystemService(Context.ALARM_SERVICE) as? AlarmManager)
        alarmManager?.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, broadcast)
    }

    /**
     * This matches showScreenSpecialBonus: it shows the bonus satoshis and norleren, with no reminder
     * alarm.
     */
    internal fun showScreenRedeemBonus(userModel: UserModel) {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        var progress_bar = findViewById(R.id.progressBar) as ProgressBar;
        progress_bar.visibility = View.INVISIBLE;

        //show button
        var play_again_btn = findViewById(R.id.play_again) as Button;
        play_again_btn.visibility = View.VISIBLE;

        val alert_title = resources.getString(R.string.result_title)

        val you_get = resources.getString(R.string.you_get)
        val sat = resources.getString(R.string.satoshis)
        val and = resources.getString(R.string.and)
        val alert_message = "${you_get} ${userModel.user.special_bonus_satoshis} ${sat} ${and} ${userModel.user.special_bonus_norleren} norleren."

        val dialog = alert(alert_message, alert_title) {
            positiveButton("OK") { }
        }

        if (!isFinishing) {
            dialog.show();
        }

        update_toolbar()
    }





    /**
     * Registers the headline, call-to-action and media views with the ad view, fills the two text
     * views from the ad, and calls setNativeAd last, so the SDK tracks the views already assigned.
     */
    private fun populateAppInstallAdView(nativeAppInstallAd: NativeAppInstallAd,
                                         adView: NativeAppInstallAdView) {

        val videoController = nativeAppInstallAd.videoController
        videoController.videoLifecycleCallbacks = object : VideoController.VideoLifecycleCallbacks() {
            override fun onVideoEnd() {
                super.onVideoEnd()
            }
        }
        adView.headlineView = adView.findViewById(R.id.appinstall_headline)
        adView.callToActionView = adView.findViewById(R.id.appinstall_call_to_action)
        adView.mediaView = adView.findViewById(R.id.appinstall_media)

        (adView.headlineView as TextView).text = nativeAppInstallAd.headline
        (adView.callToActionView as Button).text = nativeAppInstallAd.callToAction

        videoController.hasVideoContent()
        adView.setNativeAd(nativeAppInstallAd)
    }

    /**
     * Fills a content ad into the same app-install layout and view ids, in the same way but
     * without video callbacks.
     */
    private fun populateContentAdView(nativeContentAd: NativeContentAd,
                                      adView: NativeAppInstallAdView) {
        adView.headlineView = adView.findViewById(R.id.appinstall_headline)
        adView.callToActionView = adView.findViewById(R.id.appinstall_call_to_action)
        adView.mediaView = adView.findViewById(R.id.appinstall_media)

        (adView.headlineView as TextView).text = nativeContentAd.headline
        (adView.callToActionView as Button).text = nativeContentAd.callToAction

        adView.setNativeAd(nativeContentAd)
    }



    /**
     * Shows the special bonus result: the message names both special_bonus_satoshis and
     * special_bonus_norleren, and unlike showScreen it schedules no reminder alarm.
     */
    internal fun showScreenSpecialBonus(userModel: UserModel) {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        var progress_bar = findViewById(R.id.progressBar) as ProgressBar;
        progress_bar.visibility = View.INVISIBLE;

        //show button
        var play_again_btn = findViewById(R.id.play_again) as Button;
        play_again_btn.visibility = View.VISIBLE;

        val alert_title = resources.getString(R.string.result_title)

        val you_get = resources.getString(R.string.you_get)
        val sat = resources.getString(R.string.satoshis)
        val and = resources.getString(R.string.and)
        val alert_message = "${you_get} ${userModel.user.special_bonus_satoshis} ${sat} ${and} ${userModel.user.special_bonus_norleren} norleren."

        val dialog = alert(alert_message, alert_title) {
            positiveButton("OK") { }
        }

        if (!isFinishing) {
            dialog.show();
        }

        update_toolbar()
    }

    /**
     * The title shows the satoshi and norleren totals from UserSP. The subtitle converts satoshis
     * to BTC at 0.00000001 each with 8 decimals, so 12345 satoshis prints "BTC: 0.00012345", using
     * the default locale's decimal separator.
     */
    fun update_toolbar(){
        val sat = resources.getString(R.string.satoshis)
        val info = "${sat}: ${UserSP.total_satoshi}  |  Norleren: ${UserSP.total_norleren}"
        findViewById<Toolbar>(R.id.toolbar).title = info;
        findViewById<Toolbar>(R.id.toolbar).subtitle = String.format("BTC: %.8f", UserSP.total_satoshi.toDouble() * 0.00000001)
    }

    /**
     * Every failed request ends here. It restores the spinner and button just as a success would,
     * refreshes the toolbar from the stored totals, and shows the unknown-error dialog, whose OK
     * returns to the splash screen.
     */
    internal fun showScreenError() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        var progress_bar = findViewById(R.id.progressBar) as ProgressBar;
        progress_bar.visibility = View.INVISIBLE;

        //show button
        var play_again_btn = findViewById(R.id.play_again) as Button;
        play_again_btn.visibility = View.VISIBLE;

        update_toolbar()

        showUnknowError()
    }

    /**
     * Sends the normal claim. On a 2xx reply the returned user is stored through updateUserSP
     * before showScreen runs, whose toolbar update reads UserSP. If UserSP.version300 is greater
     * than app.VERSION201, the outdated dialog is shown as well. Redirects, 4xx, 5xx, network
     * failures and cancellation all go to showScreenError, and onCompleted does nothing.
     */
    private fun solveGetSatoshi(api: SatoshiApi) {
        api.claimData().enqueue(this, RetrofitCallback<UserModel> {
            onCompleted { call, response, t ->
            }

            on2xxSuccess { call, response ->
                val user = response!!.body()

                updateUserSP(user);

                if(app.VERSION201 < UserSP.version300) {
                    app.showOutdatedError(this@ResultScreenActivity);
                }

                showScreen(user)
            }

            on3xxRedirection { call, response ->
                showScreenError()
            }

            on4xxClientError { call, response ->
                showScreenError()
            }

            on5xxServerError { call, response ->
                showScreenError()
            }

            onFailureCallback { call, t ->
                showScreenError()
            }

            onCancelled { call, t ->
                showScreenError()
            }
        })
    }

    /**
     * Same handling as solveGetSatoshi, but it calls getSpecialBonus and shows the result through
     * showScreenSpecialBonus.
     */
    private fun solveSpecialBonus(api: SatoshiApi) {
        api.getSpecialBonus().enqueue(this, RetrofitCallback<UserModel> {
            onCompleted { call, response, t ->
            }

            on2xxSuccess { call, response ->
                val user = response!!.body()

                updateUserSP(user);

                if(app.VERSION201 < UserSP.version300) {
                    app.showOutdatedError(this@ResultScreenActivity);
                }

                showScreenSpecialBonus(user)
            }

            on3xxRedirection { call, response ->
                showScreenError()
            }

            on4xxClientError { call, response ->
                showScreenError()
            }

            on5xxServerError { call, response ->
                showScreenError()
            }

            onFailureCallback { call, t ->
                showScreenError()
            }

            onCancelled { call, t ->
                showScreenError()
            }
        })
    }

    /**
     * Same handling again for a redeem code, which is passed to redeemBonus and shown through
     * showScreenRedeemBonus.
     */
    private fun solveRedeemBonus(api: SatoshiApi, redeemCode:String) {
        api.redeemBonus(redeemCode).enqueue(this, RetrofitCallback<UserModel> {
            onCompleted { call, response, t ->
            }

            on2xxSuccess { call, response ->
                val user = response!!.body()

                updateUserSP(user);

                if(app.VERSION201 < UserSP.version300) {
                    app.showOutdatedError(this@ResultScreenActivity);
                }

                showScreenRedeemBonus(user)
            }

            on3xxRedirection { call, response ->
                showScreenError()
            }

            on4xxClientError { call, response ->
                showScreenError()
            }

            on5xxServerError { call, response ->
                showScreenError()
            }

            onFailureCallback { call, t ->
                showScreenError()
            }

            onCancelled { call, t ->
                showScreenError()
            }
        })
    }

    /**
     * Builds an API client from idToken and captchaToken and sends one request per call.
     * specialBonus is checked first, so an intent with both flags true sends only the
     * special-bonus request; with both false, the normal claim is sent. It is called from onCreate
     * or from the interstitial listener.
     */
    private fun getSatoshiData(){

        val api = ServiceGenerator.createServiceWithAuthAndCapcha(SatoshiApi::class.java, idToken, captchaToken);

        if(specialBonus) {
            solveSpecialBonus(api);
        } else if(redeemBonus) {
            solveRedeemBonus(api, redeemCode);
        } else {
            solveGetSatoshi(api)
        }
    }
}
