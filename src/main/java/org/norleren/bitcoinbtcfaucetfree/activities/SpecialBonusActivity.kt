/*
 * Shows a special bonus screen with an image picked from the stored bonus count, a close button
 * that returns to SplashScreenActivity, and a redeem button that hands auth and the action name to
 * SpecialBonusPresenter.
 */
package org.norleren.bitcoinbtcfaucetfree.activities

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import kotlinx.android.synthetic.main.activity_special_bonus.*
import org.jetbrains.anko.startActivity
import org.norleren.bitcoinbtcfaucetfree.BSFFApp
import org.norleren.bitcoinbtcfaucetfree.R
import org.norleren.bitcoinbtcfaucetfree.Utils.UserSP
import org.norleren.bitcoinbtcfaucetfree.presenters.SpecialBonusPresenter

class SpecialBonusActivity : AppCompatActivity() {
    val app = BSFFApp.getInstance()
    lateinit var auth: FirebaseAuth

    override fun onBackPressed() {
        startActivity<SplashScreenActivity>()
        finish()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_special_bonus)
        // Assigned before the redeem listener is set, so clicks always see it.
        auth = FirebaseAuth.getInstance();
        FirebaseAnalytics.getInstance(this)


        val cls = SpecialBonusPresenter(this)
        val res = resources
        // picks one of five images, changing every ten bonuses
        val index = (UserSP.special_bonus_count/10)%5
        // For example, a count of 37 gives 37/10 = 3 and 3 % 5 = 3, the congrats image, while 57
        // gives 5 % 5 = 0, money. The count must not be negative, or the index falls below zero.
        val drawables = intArrayOf(R.drawable.money, R.drawable.gift_icon, R.drawable.treasure, R.drawable.congrats, R.drawable.coins)
        imageView2.setImageDrawable(res.getDrawable(drawables[index]))

        close_button.setOnClickListener(View.OnClickListener {
            startActivity<SplashScreenActivity>()
            finish()
        })

        redeem_button.setOnClickListener(View.OnClickListener {
            cls.do_recaptcha_and_go(auth, "get_special_bonus")
        })
    }
}
