// Stand-in for the app's backend (SatoshiApi), not the real server: an in-memory HTTP server on 127.0.0.1 for this machine and the tests.
package backend

import com.squareup.moshi.Moshi
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Calendar
import java.util.Random

/** A stored user; field names are those of models/User.kt, @Transient ones are not sent. */
class Rec {
    var version201 = 201
    var captcha = true
    var min_satoshi_wtd = 500
    var claim_time_to_wait = 5
    var jkp_n_tries_per_time = 3
    var jpk_time_to_wait = 30
    var timestamp_claim = 0L
    var jkp_last_timestamp = 0L
    var jkp_n_tries_since_last_timestamp = 0
    var total_satoshi = 0
    var last_satoshi_get = 0
    var jkp_result = 0
    var jpk_prize = 0
    var jkp_computer_choice = 0
    var n_videos_to_watch_per_time = 5
    var n_minutes_to_wait_to_watch_more_videos = 60
    var n_norleren_10_minutes = 10
    var total_norleren = 0
    var has_special_bonus = false
    var special_bonus_satoshis = 0
    var special_bonus_norleren = 0
    var code = Integer.toHexString(Backend.random.nextInt())
    var n_video_watched_since_last_timestamp = 0
    var timestamp_video_watched = 0L
    var last_norleren_get = 0
    @Transient var claims = 0
    @Transient val used_codes = HashSet<String>()
    /** Withdrawals, newest first, as WithdrawHistoryItem fields. */
    @Transient val ws = ArrayList<Map<String, Any>>()
}

object Backend {
    const val CLAIM = 25
    const val VIDEO_NORLEREN = 5
    const val JKP_PRIZE = 20
    const val BONUS_SATOSHIS = 100
    const val BONUS_NORLEREN = 10
    /** Redeem codes: satoshis to norleren. */
    val BONUS_CODES = mapOf("WELCOME" to (100 to 10), "NORLEREN" to (50 to 20))

    val random = Random()
    /** When set, the computer's next jokenpo choice (used once). */
    var nextComputerChoice: Int? = null

    private val users = HashMap<String, Rec>()
    private var url: String? = null
    private val json = Moshi.Builder().build().adapter(Any::class.java)
    private val GETS = setOf("info/", "claim/", "withdraw_history/", "get_special_bonus/")
    private val POSTS = setOf("withdraw/", "jokenpo/", "boost_time_jkp/", "boost_time/", "redeem_bonus/", "get_norleren_from_video/")

    private class Fail(val status: Int, msg: String) : Exception(msg)

    private fun need(ok: Boolean, msg: String) { if (!ok) throw Fail(400, msg) }

    /** Starts the server once and points "satoshi.api.url" at it. */
    @Synchronized fun start(): String {
        url?.let { return it }
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.createContext("/nv201/") { handle(it) }
        s.start()
        return "http://127.0.0.1:${s.address.port}/nv201/".also { url = it; System.setProperty("satoshi.api.url", it) }
    }

    /** The stored user of this token, created with the server's settings if new. */
    @Synchronized fun user(token: String) = users.getOrPut(token) { Rec() }

    private fun handle(ex: HttpExchange) {
        val (status, body) = try {
            200 to answer(ex)
        } catch (e: Fail) {
            e.status to (e.message ?: "")
        }
        val b = body.toByteArray()
        ex.responseHeaders.add("Content-Type", if (status == 200) "application/json" else "text/plain")
        ex.sendResponseHeaders(status, b.size.toLong())
        ex.responseBody.use { it.write(b) }
    }

    /** A window of `minutes` from `last` that has passed starts a new one at now. */
    private fun window(last: Long, minutes: Int, now: Long) = now - last >= minutes * 60L

    @Synchronized private fun answer(ex: HttpExchange): String {
        val path = ex.requestURI.path.removePrefix("/nv201/")
        if (path !in (if (ex.requestMethod == "POST") POSTS else GETS)) throw Fail(404, "no such endpoint")
        val f = ex.requestBody.reader().readText().split("&").filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
        }
        val u = user(ex.requestHeaders.getFirst("Authorization") ?: throw Fail(401, "no token"))
        val captcha = !ex.requestHeaders.getFirst("captchaToken").isNullOrEmpty()
        val now = Calendar.getInstance().timeInMillis / 1000
        if (path in setOf("claim/", "jokenpo/", "get_special_bonus/", "redeem_bonus/", "withdraw/")) need(captcha, "captchaToken missing")
        if (path in setOf("boost_time/", "boost_time_jkp/", "get_norleren_from_video/")) need(f["code"] == u.code, "wrong code")
        when (path) {
            "claim/" -> {
                need(window(u.timestamp_claim, u.claim_time_to_wait, now), "too early")
                u.total_satoshi += CLAIM
                u.last_satoshi_get = CLAIM
                u.timestamp_claim = now
                if (++u.claims % 10 == 0) {
                    u.has_special_bonus = true
                    u.special_bonus_satoshis = BONUS_SATOSHIS
                    u.special_bonus_norleren = BONUS_NORLEREN
                }
            }
            "boost_time/", "boost_time_jkp/" -> {
                need(u.total_norleren >= u.n_norleren_10_minutes, "not enough norleren")
                u.total_norleren -= u.n_norleren_10_minutes
                if (path == "boost_time/") u.timestamp_claim -= 600 else u.jkp_last_timestamp -= 600
            }
            "get_norleren_from_video/" -> {
                if (window(u.timestamp_video_watched, u.n_minutes_to_wait_to_watch_more_videos, now)) {
                    u.timestamp_video_watched = now
                    u.n_video_watched_since_last_timestamp = 0
                }
                need(u.n_video_watched_since_last_timestamp < u.n_videos_to_watch_per_time, "no more videos now")
                u.n_video_watched_since_last_timestamp++
                u.total_norleren += VIDEO_NORLEREN
                u.last_norleren_get = VIDEO_NORLEREN
            }
            "jokenpo/" -> {
                val choice = f["choice"]?.toIntOrNull()
                need(choice != null && choice in 0..2, "bad choice")
                if (window(u.jkp_last_timestamp, u.jpk_time_to_wait, now)) {
                    u.jkp_last_timestamp = now
                    u.jkp_n_tries_since_last_timestamp = 0
                }
                need(u.jkp_n_tries_since_last_timestamp < u.jkp_n_tries_per_time, "no more tries now")
                u.jkp_n_tries_since_last_timestamp++
                val c = nextComputerChoice ?: random.nextInt(3)
                nextComputerChoice = null
                // 0 rock beats 1 scissor beats 2 paper beats 0 rock.
                u.jkp_computer_choice = c
                u.jkp_result = if (c == choice) 1 else if (c == (choice!! + 1) % 3) 2 else 0
                u.jpk_prize = if (u.jkp_result == 2) JKP_PRIZE else 0
                u.total_satoshi += u.jpk_prize
            }
            "get_special_bonus/" -> {
                need(u.has_special_bonus, "no special bonus")
                u.total_satoshi += u.special_bonus_satoshis
                u.total_norleren += u.special_bonus_norleren
                u.has_special_bonus = false
            }
            "redeem_bonus/" -> {
                val c = f["redeem_code"] ?: ""
                val bonus = BONUS_CODES[c]
                need(bonus != null && u.used_codes.add(c), "invalid or used code")
                u.special_bonus_satoshis = bonus!!.first
                u.special_bonus_norleren = bonus.second
                u.total_satoshi += bonus.first
                u.total_norleren += bonus.second
            }
            "withdraw/" -> {
                val service = f["service"]?.toIntOrNull()
                need(service != null && !f["email"].isNullOrEmpty(), "email and service needed")
                need(u.total_satoshi >= u.min_satoshi_wtd, "below minimum")
                u.ws.add(0, mapOf("amount" to u.total_satoshi, "created_at" to now, "email" to f["email"]!!, "service" to service!!, "status" to 4))
                u.total_satoshi = 0
                return json.toJson(mapOf("wtd" to mapOf("total_satoshi" to u.total_satoshi)))
            }
            "withdraw_history/" -> return json.toJson(mapOf("ws" to u.ws))
        }
        return json.toJson(mapOf("user" to u))
    }
}
