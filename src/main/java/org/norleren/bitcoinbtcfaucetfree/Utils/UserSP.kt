/*
 * Keeps the user's faucet balances, claim and game timers, video-watching counters and bonus data
 * in one Kotpref singleton, so each property reads and writes its own SharedPreferences entry
 * directly; Kotpref must be initialised with a context before any property is touched.
 */
package org.norleren.bitcoinbtcfaucetfree.Utils

import com.chibatching.kotpref.KotprefModel

object UserSP : KotprefModel()
{
    var version300 by intPref()

    /**
     * Only this flag starts true; the other boolean starts false until written.
     */
    var captcha by booleanPref(true)

    var min_satoshi_wtd by intPref()
    var n_norleren_10_minuts by intPref()
    var claim_time_to_wait by intPref()

    var jkp_n_tries_per_time by intPref()
    var jpk_time_to_wait by intPref()
    /**
     * Timestamps are stored as longs and read 0 until first set.
     */
    var timestamp_claim by longPref()
    var jkp_last_timestamp by longPref()
    var jkp_n_tries_since_last_timestamp by intPref()

    var total_satoshi by intPref()
    var total_norleren by intPref()
    var last_satoshi_get by intPref()

    var jkp_result by intPref()
    var jpk_prize by intPref()
    var jkp_computer_choice by intPref()

    var n_videos_to_watch_per_time by intPref()
    var n_minutes_to_wait_to_watch_more_videos by intPref()

    var has_special_bonus by booleanPref()
    /**
     * The explicit 0 matches intPref's default.
     */
    var special_bonus_count by intPref(0)
    var code by stringPref()
    var special_bonus_norleren by intPref()
    var special_bonus_satoshis by intPref()


    var timestamp_video_watched by longPref()
    var n_video_watched_since_last_timestamp by intPref()
}
