/*
 * Retrofit interface for the faucet backend, with each path resolved against the client's base
 * URL. @FormUrlEncoded POSTs send their @Field values as a form body, while the GETs send no
 * parameters. Most calls return an updated UserModel; withdraw and withdraw history return their
 * own models.
 */
package org.norleren.bitcoinbtcfaucetfree.models

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST

interface SatoshiApi {
    /**
     * Sends the email and an integer service code as form fields, and the response is parsed into
     * WtdModel.
     */
    @FormUrlEncoded
    @POST("withdraw/")
    fun mkWithdraw(@Field("email") email: String,
                   @Field("service") service: Int) : Call<WtdModel>

    @GET("claim/")
    fun claimData() : Call<UserModel>

    @GET("info/")
    fun infoData() : Call<UserModel>

    @FormUrlEncoded
    @POST("jokenpo/")
    fun getJkpResult(@Field("choice") choice: Int) : Call<UserModel>

    @FormUrlEncoded
    @POST("boost_time_jkp/")
    fun boostTimeJkp(@Field("code") code: String) : Call<UserModel>

    @FormUrlEncoded
    @POST("boost_time/")
    fun boostTime(@Field("code") code: String) : Call<UserModel>

    @FormUrlEncoded
    @POST("redeem_bonus/")
    fun redeemBonus(@Field("redeem_code") redeemCode: String) : Call<UserModel>

    @GET("withdraw_history/")
    fun wtdHistory() : Call<WtdHistoryModel>

    @FormUrlEncoded
    @POST("get_norleren_from_video/")
    fun getNorlerenFromVideo(@Field("code") code : String) : Call<UserModel>

    @GET("get_special_bonus/")
    fun getSpecialBonus() : Call<UserModel>
}
