/*
 * Copies values into the Kotpref singletons ConfSP and UserSP inside bulk edits, so each batch of
 * assignments is written together by commitBulkEdit. updateConfSP turns both ConfSP dialog flags
 * off. updateUserSP copies fields of userModel.user into matching UserSP preferences. If any
 * assignment throws, the edit is cancelled and the exception goes on to the caller.
 */
package org.norleren.bitcoinbtcfaucetfree.Utils

import org.norleren.bitcoinbtcfaucetfree.models.UserModel

fun updateConfSP() {
    with(ConfSP) {
        // Bulk edit: changes are dropped if any assignment fails
        beginBulkEdit()
        try {
            show_eth_dialog = false
            show_ltc_dialog = false
        } catch (e: Exception) {
            cancelBulkEdit()
            // Rethrown after cancelling, so the caller sees the failure and commitBulkEdit below
            // is skipped.
            throw e
        }
        // Reached only when both assignments succeeded.
        commitBulkEdit()
    }
}

/**
 * Overwrites each listed UserSP preference with the model's value. UserSP preferences not assigned
 * here keep their stored values.
 */
fun updateUserSP(userModel: UserModel) {
    with(UserSP) {
        // Bulk edit: changes are dropped if any assignment fails
        beginBulkEdit()
        try {
            // Pref and model names differ here and at n_norleren_10_minuts; match each pair when
            // adding fields.
            version300 = userModel.user.version201
            captcha = userModel.user.captcha
            min_satoshi_wtd = userModel.user.min_satoshi_wtd
            claim_time_to_wait = userModel.user.claim_time_to_wait
            jkp_n_tries_per_time = userModel.user.jkp_n_tries_per_time
            jpk_time_to_wait = userModel.user.jpk_time_to_wait
            timestamp_claim = userModel.user.timestamp_claim
            jkp_last_timestamp = userModel.user.jkp_last_timestamp
            jkp_n_tries_since_last_timestamp = userModel.user.jkp_n_tries_since_last_timestamp
            total_satoshi = userModel.user.total_satoshi
            last_satoshi_get = userModel.user.last_satoshi_get
            jkp_result = userModel.user.jkp_result
            jpk_prize = userModel.user.jpk_prize
            jkp_computer_choice = userModel.user.jkp_computer_choice
            n_videos_to_watch_per_time = userModel.user.n_videos_to_watch_per_time
            n_norleren_10_minuts = userModel.user.n_norleren_10_minutes
            total_norleren = userModel.user.total_norleren
            n_minutes_to_wait_to_watch_more_videos =
                userModel.user.n_minutes_to_wait_to_watch_more_videos
            has_special_bonus = userModel.user.has_special_bonus
            code = userModel.user.code
            special_bonus_satoshis = userModel.user.special_bonus_satoshis
            special_bonus_norleren = userModel.user.special_bonus_norleren
            timestamp_video_watched = userModel.user.timestamp_video_watched
            n_video_watched_since_last_timestamp =
                userModel.user.n_video_watched_since_last_timestamp
        } catch (e: Exception) {
            cancelBulkEdit()
            // As in updateConfSP, the failure cancels the whole batch and then propagates.
            throw e
        }
        commitBulkEdit()
    }
}
