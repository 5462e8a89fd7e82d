/*
 * Lets the user type a code and submit it for a bonus, with the toolbar showing the stored satoshi
 * and Norleren totals. Each edit of the text field copies its trimmed text into redeem_code and
 * enables the button. Pressing the button hands auth and the action name to RedeemBonusPresenter.
 * Back and the toolbar arrow both open SplashScreenActivity and finish this one.
 */
package org.norleren.bitcoinbtcfaucetfree.activities

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import com.google.firebase.auth.FirebaseAuth
import kotlinx.android.synthetic.main.activity_redeem.*
import org.jetbrains.anko.startActivity
import org.norleren.bitcoinbtcfaucetfree.BSFFApp
import org.norleren.bitcoinbtcfaucetfree.R
import org.norleren.bitcoinbtcfaucetfree.Utils.UserSP
import org.norleren.bitcoinbtcfaucetfree.presenters.RedeemBonusPresenter

class RedeemBonusActivity : AppCompatActivity() {
    val app = BSFFApp.getInstance()
    /**
     * Assigned in onCreate before any click handler can use it.
     */
    lateinit var auth: FirebaseAuth

    override fun onBackPressed() {
        startActivity<SplashScreenActivity>()
        finish()
    }
    var redeem_code: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_redeem)
        auth = FirebaseAuth.getInstance();

        toolbar.title = resources.getString(R.string.satoshis) + ": " + UserSP.total_satoshi + "  |  Norleren: " + UserSP.total_norleren
        // Converts satoshis to BTC with eight decimals, so for example 12345 satoshis shows as
        // BTC: 0.00012345.
        toolbar.subtitle = "BTC: %.8f".format(UserSP.total_satoshi * 1e-8)


        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha)
        toolbar.setNavigationOnClickListener{
            startActivity<SplashScreenActivity>()
            finish()
        }


        val presenter = RedeemBonusPresenter(this)
        redeem_button.setOnClickListener(View.OnClickListener {
            presenter.do_recaptcha_and_go(auth, "redeem_action")
        })

        xapoEmail.addTextChangedListener(object : TextWatcher {

            override fun afterTextChanged(editable: Editable) {
                // The trim predicate strips leading and trailing characters at or below the space
                // character, control characters included.
                this@RedeemBonusActivity.redeem_code = this@RedeemBonusActivity.xapoEmail!!.text.toString().trim { it <= ' ' }
                redeem_button.isEnabled = true
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }
        })



    }

}
