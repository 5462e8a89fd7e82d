// Stand-in for k4kotlin-retrofit, not the real library: enqueues a Retrofit call and calls the handlers its status code or failure selects, then onCompleted.
package com.livinglifetechway.k4kotlin_retrofit

import android.app.Activity
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RetrofitCallback<T>(init: RetrofitCallback<T>.() -> Unit) : Callback<T> {
    // keys: 2, 3, 4, 5 for the status class, 200 for on200Ok
    private val byCode = HashMap<Int, (Call<T>, Response<T>?) -> Unit>()
    // keys: 0 any failure, 1 not cancelled, 2 cancelled
    private val byFailure = HashMap<Int, (Call<T>, Throwable) -> Unit>()
    private var completed: ((Call<T>, Response<T>?, Throwable?) -> Unit)? = null

    init { init() }

    fun onCompleted(f: (Call<T>, Response<T>?, Throwable?) -> Unit) { completed = f }
    fun on2xxSuccess(f: (Call<T>, Response<T>?) -> Unit) { byCode[2] = f }
    fun on200Ok(f: (Call<T>, Response<T>?) -> Unit) { byCode[200] = f }
    fun on3xxRedirection(f: (Call<T>, Response<T>?) -> Unit) { byCode[3] = f }
    fun on4xxClientError(f: (Call<T>, Response<T>?) -> Unit) { byCode[4] = f }
    fun on5xxServerError(f: (Call<T>, Response<T>?) -> Unit) { byCode[5] = f }
    fun onFailureCallback(f: (Call<T>, Throwable) -> Unit) { byFailure[0] = f }
    fun onFailureNotCancelled(f: (Call<T>, Throwable) -> Unit) { byFailure[1] = f }
    fun onCancelled(f: (Call<T>, Throwable) -> Unit) { byFailure[2] = f }

    override fun onResponse(call: Call<T>, response: Response<T>) {
        byCode[response.code() / 100]?.invoke(call, response)
        if (response.code() == 200) byCode[200]?.invoke(call, response)
        completed?.invoke(call, response, null)
    }

    override fun onFailure(call: Call<T>, t: Throwable) {
        byFailure[0]?.invoke(call, t)
        byFailure[if (call.isCanceled) 2 else 1]?.invoke(call, t)
        completed?.invoke(call, null, t)
    }
}

// Retrofit on Android already calls back on the main thread; the activity is not used.
fun <T> Call<T>.enqueue(activity: Activity, callback: RetrofitCallback<T>) = enqueue(callback)

fun <T> Call<T>.enqueue(activity: Activity, init: RetrofitCallback<T>.() -> Unit) = enqueue(RetrofitCallback(init))

@JvmName("enqueueCall")
fun <T> enqueue(call: Call<T>, activity: Activity, callback: RetrofitCallback<T>) = call.enqueue(callback)
