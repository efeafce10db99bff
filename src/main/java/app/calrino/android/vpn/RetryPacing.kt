package app.calrino.android.vpn

import app.calrino.android.net.ApiException
import kotlin.random.Random

/**
 * Retry-pacing policy for the node lane's re-provision back-off, extracted as a
 * pure function without Android dependencies.
 *
 *  - **Back off while the backend is busy.** A busy failure paces retries at
 *    least [BUSY_FLOOR_MS], stretched further by up to [JITTER] of the delay.
 *  - **Otherwise** the computed step is spread over `[0.5, 1.5)` of itself.
 */
object RetryPacing {

    /**
     * Minimum delay (ms) before re-provisioning a node whose last failure looked
     * like a backend-busy refusal.
     */
    const val BUSY_FLOOR_MS: Long = 30_000L

    /**
     * Busy-delay spread: a busy delay is multiplied by a factor in
     * `[1, 1 + JITTER)` so sessions that failed together don't all re-attempt
     * together.
     */
    const val JITTER: Double = 0.5

    /**
     * Compute the jittered re-provision delay.
     *
     * @param baseMs  the exponential-back-off step the loop already computed.
     * @param busy    true when the last failure smells like a backend-busy refusal
     *                (see [isBackendBusy]). Floors the delay at [BUSY_FLOOR_MS].
     * @param random  jitter source in `[0, 1)`; Injected for deterministic tests.
     * @return the delay in milliseconds: `max(baseMs, floor) * [1, 1.5)` when busy,
     *         otherwise `baseMs * [0.5, 1.5)`.
     */
    fun delayMs(baseMs: Long, busy: Boolean, random: Double = Random.nextDouble()): Long {
        // The busy floor only raises the base. For example, baseMs 5000 when busy becomes 30000,
        // giving 30000 to just under 45000.
        val floored = if (busy) maxOf(baseMs, BUSY_FLOOR_MS) else baseMs
        // busy: multiplier in [1, 1 + JITTER); otherwise in [0.5, 1.5) with mean 1.
        val multiplier = if (busy) 1 + random * JITTER else 0.5 + random * 1.0
        // toLong truncates. For example, non-busy baseMs 1000 with random 0.25 gives 750.
        return (floored * multiplier).toLong()
    }

    /**
     * Does this provision failure look like the backend refusing under load
     * (worth a back-off), as opposed to some other failure?
     *
     * True for:
     *  - a typed [ApiException] with `status == 429`, a SERVER_OVERLOADED code,
     *    or a 502/503/504 status whose code is the generic `HTTP_<status>`;
     *  - a message matched by [isBusyMessage].
     */
    fun isBackendBusy(e: Throwable): Boolean {
        // Walk the cause chain, at most 8 levels deep.
        var cur: Throwable? = e
        var depth = 0
        // Only eight levels are walked, so a very deep or cyclic cause chain cannot loop forever.
        while (cur != null && depth < 8) {
            // A 502/503/504 counts only with the generic HTTP_<status> code. A gateway status that
            // carries a specific code is not treated as busy.
            if (cur is ApiException &&
                (cur.status == 429 || cur.code == "SERVER_OVERLOADED" ||
                    (cur.status in BUSY_GATEWAY_STATUSES && cur.code == "HTTP_${cur.status}"))) {
                return true
            }
            // The message is checked at every level of the chain. A null message becomes empty,
            // which never matches.
            if (isBusyMessage(cur.message ?: "")) return true
            cur = cur.cause
            depth++
        }
        return false
    }

    /**
     * Does a free-text provision-failure [msg] carry an overload signal?
     * `SERVER_OVERLOADED` or a `backend HTTP 429:` always counts; a
     * `backend HTTP 502`/`503`/`504:` counts only when no structured `"code"`
     * follows it.
     */
    internal fun isBusyMessage(msg: String): Boolean {
        if ("SERVER_OVERLOADED" in msg) return true
        // Only the first "backend HTTP nnn:" in the message is considered. A message without one
        // is busy only through SERVER_OVERLOADED.
        val m = CORE_HTTP_STATUS.find(msg) ?: return false
        // The pattern captures exactly three digits, so toInt cannot fail here.
        val status = m.groupValues[1].toInt()
        // For a gateway status, only the text after the match is searched for "code". A "code"
        // earlier in the message does not count.
        if (status == 429) return true
        // A gateway status without a JSON "code" after it counts as busy.
        return status in BUSY_GATEWAY_STATUSES && '"' + "code" + '"' !in msg.substring(m.range.last + 1)
    }

    // 502 (bad gateway), 503 (unavailable), 504 (gateway timeout).
    private val BUSY_GATEWAY_STATUSES = setOf(502, 503, 504)

    // "backend HTTP 503: ..." — matched structurally, not by a bare "503".
    private val CORE_HTTP_STATUS = Regex("""backend HTTP (\d{3}):""")
}
