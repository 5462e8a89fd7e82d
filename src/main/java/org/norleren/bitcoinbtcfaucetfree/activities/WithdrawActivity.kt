/*
 * Shows the withdraw screen: the user's satoshi and Norleren totals from UserSP, the minimum
 * needed to withdraw, and two buttons that open the Coinbase or Xapo withdraw screens. The buttons
 * are enabled only once the total reaches that minimum. Back, the toolbar arrow and the bottom
 * tabs each start another activity and finish this one, so this screen does not stay on the back
 * stack. onResume re-reads the totals for the toolbar.
 */
package org.norleren.bitcoinbtcfaucetfree.activities

import android.os.Bundle
import android.support.design.internal.BottomNavigationItemView
import android.support.design.widget.BottomNavigationView
import android.support.v7.app.AppCompatActivity
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import kotlinx.android.synthetic.main.activity_withdraw.*
import org.jetbrains.anko.startActivity
import org.norleren.bitcoinbtcfaucetfree.R
import org.norleren.bitcoinbtcfaucetfree.Utils.UserSP

class WithdrawActivity : AppCompatActivity() {

    lateinit var auth: FirebaseAuth

    /**
     * Replaces the default back behaviour: it always returns to SplashScreenActivity and closes
     * this screen.
     */
    override fun onBackPressed() {
        startActivity<SplashScreenActivity>()
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        auth = FirebaseAuth.getInstance()
        FirebaseAnalytics.getInstance(this)
        setContentView(R.layout.activity_withdraw)

        with(toolbar) {
            setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha)
            setNavigationOnClickListener {
                startActivity<SplashScreenActivity>()
                finish()
            }
        }

        configTabMenu()

        with(need_to_have_id) {
            text = resources.getString(R.string.need_to_have) + " " + UserSP.min_satoshi_wtd + " " + resources.getString(R.string.to_withdraw)
        }

        // The check is strict, so a total equal to the minimum enables both buttons. For example,
        // with a minimum of 1000, a total of 999 disables them and 1000 enables them.
        if (UserSP.total_satoshi < UserSP.min_satoshi_wtd) {
            coinbaseButton.isEnabled = false
            xapoButton.isEnabled = false
        } else {
            coinbaseButton.isEnabled = true
            xapoButton.isEnabled = true
        }


        coinbaseButton.setOnClickListener {
            startActivity<CoinbaseWithdrawActivity>()
        }

        xapoButton.setOnClickListener {
            startActivity<XapoWithdrawActivity>()
        }

        with(toolbar) {
            title = resources.getString(R.string.satoshis) + ": " + UserSP.total_satoshi + "  |  Norleren: " + UserSP.total_norleren
            // 1e-08 converts satoshis to BTC, and %.8f keeps all eight decimals. For example,
            // 150000 satoshis shows as "BTC: 0.00150000".
            subtitle = String.format("BTC: %.8f", UserSP.total_satoshi * 1e-08)
        }
    }

    override fun onResume() {
        super.onResume()

        // Repeats the title and subtitle from onCreate, so the toolbar shows the UserSP totals
        // current at each return to the foreground. The minimum text and the button state are set
        // only in onCreate.
        with(toolbar) {
            title = resources.getString(R.string.satoshis) + ": " + UserSP.total_satoshi + "  |  Norleren: " + UserSP.total_norleren
            subtitle = String.format("BTC: %.8f", UserSP.total_satoshi * 1e-08)
        }
    }

    private fun configTabMenu() {
        val navigation = findViewById<BottomNavigationView>(R.id.navigation)

        val menu = navigation.menu
        // Marks the tab at index 2 as selected when this screen opens.
        val menuItem = menu.getItem(2)
        menuItem.isChecked = true


        findViewById<BottomNavigationItemView>(R.id.navigation_home).setOnClickListener {
            startActivity<SplashScreenActivity>()
            finish()
        }
        findViewById<BottomNavigationItemView>(R.id.navigation_extras).setOnClickListener {
            startActivity<ExtrasActivity>()
            finish()
        }
        // Selecting this screen's own tab starts a new WithdrawActivity and finishes the current
        // one.
        findViewById<BottomNavigationItemView>(R.id.navigation_withdraw).setOnClickListener {
            startActivity<WithdrawActivity>()
            finish()
        }
    }
}
