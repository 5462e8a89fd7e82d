/*
 * The claim screen shows the totals in the toolbar, a countdown that turns into the claim button,
 * a FAB for boosting the wait, and links to the other screens. On each resume the presenter's
 * resolve_countdown runs first, and showScreen then reads cdtActived to enable the button or show
 * the FAB. A claim goes through the interstitial ad and then the presenter's reCAPTCHA and
 * ID-token chain with action "go_claim". A rewarded video that pays goes through
 * authenticate_and_go with "go_reward_norleren_videos". hideScreen and showScreen bracket a
 * request by swapping the actions for the progress bar.
 */
package org.norleren.bitcoinbtcfaucetfree.activities

import android.os.Bundle
import android.os.CountDownTimer
import android.support.design.widget.BottomNavigationView
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.view.View
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAd
import com.google.android.gms.ads.reward.RewardedVideoAdListener
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import java.util.Calendar
import org.jetbrains.anko.alert
import org.jetbrains.anko.startActivity
import org.norleren.bitcoinbtcfaucetfree.BSFFApp
import org.norleren.bitcoinbtcfaucetfree.R
import org.norleren.bitcoinbtcfaucetfree.Utils.UserSP
import org.norleren.bitcoinbtcfaucetfree.extensions.setupToolbar
import org.norleren.bitcoinbtcfaucetfree.models.UserModel
import org.norleren.bitcoinbtcfaucetfree.presenters.ClaimSatoshiPresenter

/**
 * The claim screen: the claim button runs down the wait (ClaimSatoshiPresenter), the FAB boosts it
 * with Norleren or offers a rewarded video for more.
 */
class ClaimSatoshiActivity : AppCompatActivity() {

    /**
     * Read while the activity is being constructed, which works because the Application's onCreate
     * has already stored the instance.
     */
    val app = BSFFApp.getInstance()
    val presenter = ClaimSatoshiPresenter(this)
    lateinit var auth: FirebaseAuth

    /**
     * The claim countdown (or the boost animation); cdtActived is true while one was started.
     */
    lateinit var cdt: CountDownTimer
    var cdtActived = false

    /**
     * Waits for the interstitial after the claim button was pressed.
     */
    lateinit var cdt2: CountDownTimer
    var cdt2Actived = false

    lateinit var mInterstitialAd: InterstitialAd
    var mRewardedVideoAd: RewardedVideoAd? = null
    /**
     * Set by onRewarded and read and cleared when the video closes, so only a video watched up to
     * its reward pays out.
     */
    private var isReward = false

    private val rewardedAdUnitId = "YOUR_REWARDED_AD_UNIT_ID"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_claim_satoshi)
        // A pending special bonus sends the user to that screen before any ads, auth or listeners
        // are set up.
        if (UserSP.has_special_bonus) {
            startActivity<SpecialBonusActivity>()
            finish()
            return
        }
        auth = FirebaseAuth.getInstance()
        FirebaseAnalytics.getInstance(this)
        // Installed as the action bar so claim_menu shows.
        setupToolbar(R.id.toolbar)

        // Loading starts at creation so the ad may be ready when the claim button is pressed;
        // solveGetSatoshis checks isLoaded.
        mInterstitialAd = InterstitialAd(this).apply {
            adUnitId = "YOUR_INTERSTITIAL_AD_UNIT_ID"
            loadAd(AdRequest.Builder().build())
            // Only solveGetSatoshis shows it, so closing it always goes on to the claim.
            adListener = object : AdListener() {
                override fun onAdClosed() {
                    presenter.do_recaptcha_and_go(auth, "go_claim")
                }
            }
        }

        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this)
        mRewardedVideoAd!!.rewardedVideoAdListener = object : RewardedVideoAdListener {
            override fun onRewardedVideoAdLoaded() {}
            override fun onRewardedVideoAdOpened() {}
            override fun onRewardedVideoStarted() {}

            override fun onRewardedVideoAdClosed() {
                // A new video is requested on every close, rewarded or not, so the next offer can
                // have one ready.
                mRewardedVideoAd!!.loadAd(rewardedAdUnitId, AdRequest.Builder().build())
                if (isReward) {
                    isReward = false
                    // No reCAPTCHA on this path: an empty string goes in as the captcha token and
                    // only a fresh ID token is fetched.
                    presenter.authenticate_and_go(auth, "", "go_reward_norleren_videos")
                } else {
                    // Closed before the reward: the user is only told they get no Norleren.
                    alert(resources.getString(R.string.need_to_watch),
                            resources.getString(R.string.dont_get_norleren), RewardedVideoClosedBuilder).show()
                }
            }

            override fun onRewarded(reward: RewardItem?) {
                isReward = true
            }

            override fun onRewardedVideoAdLeftApplication() {}
            override fun onRewardedVideoAdFailedToLoad(errorCode: Int) {}
        }
        mRewardedVideoAd!!.loadAd(rewardedAdUnitId, AdRequest.Builder().build())

        AdLoader.Builder(this, "YOUR_NATIVE_AD_UNIT_ID")
                .forAppInstallAd { ad -> ad.videoController.videoLifecycleCallbacks = PopulateAppInstallAdViewCallbacks() }
                .build()
                .loadAd(AdRequest.Builder().build())

        // The countdown text view doubles as the claim button; its listener gets the whole
        // activity.
        findViewById<View>(R.id.remainTimeTextView).setOnClickListener(RecaptchaAndGoClickListener(this))
        findViewById<View>(R.id.floatingActionButton).setOnClickListener(ResolveFabClickListener(this))

        // Claim is marked as the current tab; the other two tabs finish this screen instead of
        // stacking it.
        findViewById<BottomNavigationView>(R.id.navigation).menu.getItem(0).isChecked = true
        findViewById<View>(R.id.navigation_extras).setOnClickListener {
            startActivity<ExtrasActivity>()
            finish()
        }
        findViewById<View>(R.id.navigation_withdraw).setOnClickListener {
            startActivity<WithdrawActivity>()
            finish()
        }
    }

    override fun onDestroy() {
        // Neither the countdown nor the shared rewarded video instance may keep this finished screen.
        if (cdtActived) cdt.cancel()
        mRewardedVideoAd?.destroy(this)
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // This is reached after the special-bonus redirect in onCreate, and returning here keeps
        // the code below away from the fields that the redirect left unset.
        if (isFinishing) return
        // When offline, only the dialog is shown; the countdown, the screen state and the toolbar
        // wait for a later resume.
        if (app.isOffline()) {
            app.showConnectionError(this)
        } else {
            // Must run before showScreen, which reads cdtActived to choose between the enabled
            // claim button and the FAB.
            presenter.resolve_countdown()
            // Left hidden while a claim or request is under way.
            if (findViewById<View>(R.id.progressBar).visibility != View.VISIBLE) showScreen()
            // Totals come from UserSP, so a resume after another screen changed them shows the new
            // values.
            update_toolbar()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.claim_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Redeem bonus and withdraw history replace this screen; the privacy policy opens on top
        // of it, so back returns here.
        when (item.itemId) {
            R.id.action_redeem_bonus -> {
                startActivity<RedeemBonusActivity>()
                finish()
            }
            R.id.action_withdraw_history -> {
                startActivity<WithdrawHistoryActivity>()
                finish()
            }
            R.id.action_privacy_policy -> startActivity<PrivacyPolicyActivity>()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * Both actions are hidden behind the progress bar, so a second claim or boost cannot start
     * while a request runs; showScreen reverses this.
     */
    fun hideScreen() {
        findViewById<View>(R.id.progressBar).visibility = View.VISIBLE
        findViewById<View>(R.id.remainTimeTextView).visibility = View.GONE
        findViewById<View>(R.id.floatingActionButton).visibility = View.GONE
    }

    /**
     * The FAB returns only while a countdown runs; the claim button is usable only when none does.
     */
    fun showScreen() {
        findViewById<View>(R.id.progressBar).visibility = View.GONE
        findViewById<View>(R.id.remainTimeTextView).visibility = View.VISIBLE
        findViewById<View>(R.id.remainTimeTextView).isEnabled = !cdtActived
        findViewById<View>(R.id.floatingActionButton).visibility = if (cdtActived) View.VISIBLE else View.GONE
    }

    /**
     * Shows the interstitial when it has loaded and claims once it closes; otherwise claims at once.
     */
    fun solveGetSatoshis() {
        cdt2.cancel()
        // Without a loaded ad the claim goes ahead at once, with no ad shown.
        if (mInterstitialAd.isLoaded) {
            mInterstitialAd.show()
        } else {
            presenter.do_recaptcha_and_go(auth, "go_claim")
        }
    }

    // A balance equal to the boost cost is enough.
    fun has_enough_norleren() = UserSP.total_norleren >= UserSP.n_norleren_10_minuts

    /**
     * More videos once the wait since the last one has passed, or while under the quota.
     */
    fun can_get_more_norleren() =
        UserSP.n_minutes_to_wait_to_watch_more_videos * 60 -
                (Calendar.getInstance().timeInMillis / 1000 - UserSP.timestamp_video_watched) <= 0 ||
                UserSP.n_video_watched_since_last_timestamp < UserSP.n_videos_to_watch_per_time

    /**
     * Shows the cost and the balance only; what confirming does is left to BoostAlertBuilder.
     */
    fun boost() {
        alert(resources.getString(R.string.it_will_cost_you) + " " + UserSP.n_norleren_10_minuts + " Norleren",
                resources.getString(R.string.you_have) + " " + UserSP.total_norleren + "  Norleren",
                BoostAlertBuilder(this)).show()
    }

    /**
     * Shows the boost cost and the current balance; the button offered is left to
     * GetMoreNorlerenBuilder.
     */
    fun get_more_norleren() {
        alert(resources.getString(R.string.need_to_have_boost_pt_1) + " " + UserSP.n_norleren_10_minuts + " " +
                resources.getString(R.string.need_to_have_boost_pt_2),
                resources.getString(R.string.you_have) + " " + UserSP.total_norleren + " Norleren",
                GetMoreNorlerenBuilder(this)).show()
    }

    fun alert_get_norleren(userModel: UserModel) {
        // A reward reply can arrive after the user left the screen, so the dialog is skipped then.
        if (!isFinishing) {
            alert(resources.getString(R.string.you_get) + " " + userModel.user.last_norleren_get + " norleren",
                    resources.getString(R.string.result_title), AlertGetNorlerenBuilder(this)).show()
        }
    }

    fun update_toolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        // Two spaces sit on each side of the bar; ClaimTest.totals builds the same text.
        toolbar.title = resources.getString(R.string.satoshis) + ": " + UserSP.total_satoshi + "  |  Norleren: " + UserSP.total_norleren
        // Satoshis times 1e-8 with eight decimals, so 1234 satoshi shows "BTC: 0.00001234"; the
        // decimal mark follows the default locale.
        toolbar.subtitle = String.format("BTC: %.8f", UserSP.total_satoshi * 0.00000001)
    }
}
