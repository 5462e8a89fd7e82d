package org.norleren.bitcoinbtcfaucetfree.models

/**
 * Holds a user's server-side state as delivered inside UserModel: satoshi and Norleren totals, the
 * withdraw minimum, counters and Long timestamps for claims, the jokenpo game and videos,
 * special-bonus amounts and a code.
 */
class User(
    val version201: Int, val captcha: Boolean,
    val min_satoshi_wtd: Int, val claim_time_to_wait: Int, val jkp_n_tries_per_time: Int,
    val jpk_time_to_wait: Int, val timestamp_claim: Long, val jkp_last_timestamp: Long,
    val jkp_n_tries_since_last_timestamp: Int, val total_satoshi: Int, val last_satoshi_get: Int,
    val jkp_result: Int, val jpk_prize: Int, val jkp_computer_choice: Int,
    val n_videos_to_watch_per_time: Int, val n_minutes_to_wait_to_watch_more_videos: Int,
    val n_norleren_10_minutes: Int, val total_norleren: Int, val has_special_bonus: Boolean,
    val special_bonus_satoshis: Int, val special_bonus_norleren: Int, val code: String,
    val n_video_watched_since_last_timestamp: Int, val timestamp_video_watched: Long,
    val last_norleren_get: Int
)
