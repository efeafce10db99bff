package app.calrino.android.vpn

import kotlin.random.Random

/**
 * Per-lane re-provision pacing: exponential backoff + jitter +
 * generation-guarded reset, as a pure, injectable type.
 *
 *  - **Exponential**: each begun attempt doubles the step, capped at
 *    [maxStepMs].
 *  - **Jitter**: every delay is spread by [RetryPacing.delayMs] using the
 *    injected jitter source.
 *  - **Generation guard**: a begun [Attempt] carries the generation it
 *    started in; `failed` for a stale generation is a no-op, so a failure
 *    reported after [reset] cannot restore stale state over the reset.
 *
 * Every operation is @Synchronized. The clock and jitter source are
 * injected as raw `now` timestamp and `Double` jitter point, so this stays
 * pure and platform-agnostic.
 */
class ReprovisionSchedule(
    private val minStepMs: Long,
    private val maxStepMs: Long,
    private val random: () -> Double = { Random.nextDouble() },
) {
    /**
     * One provisioning attempt's identity + its delay base, captured at
     * [begin]. [generation] guards every transition; [stepMs] is the base
     * for the back-off after a failure.
     */
    class Attempt(internal val generation: Long, val stepMs: Long)

    private var generation: Long = 0
    private var stepMs: Long = minStepMs
    private var nextAt: Long = 0

    @get:Synchronized
    val currentStepMs: Long get() = stepMs

    @get:Synchronized
    val nextAttemptAt: Long get() = nextAt

    /**
     * Claim one provisioning attempt if the pacing gate allows it
     * (`now >= nextAt`). Null result = still pacing. On success the next
     * gate is set from the current step and the step doubles (capped) for
     * the next attempt.
     */
    @Synchronized
    fun begin(now: Long): Attempt? {
        if (now < nextAt) return null
        val attempt = Attempt(generation, stepMs)
        // The gate uses the step from before doubling. With minStepMs 1000 and jitter 0.5, the
        // first attempt sets nextAt to now + 1000, and the step becomes 2000.
        nextAt = now + RetryPacing.delayMs(stepMs, busy = false, random())
        // The step only grows on begin, never on failed. With min 1000 and max 8000 it runs 1000,
        // 2000, 4000, 8000, 8000.
        stepMs = (stepMs * 2).coerceAtMost(maxStepMs)
        return attempt
    }

    /**
     * Record a failed attempt that ended at [endedAt]; returns the
     * jittered back-off delay, or `null` if [attempt] is from a stale
     * generation (reset happened mid-flight) — the reset wins.
     */
    @Synchronized
    fun failed(attempt: Attempt, endedAt: Long, busy: Boolean): Long? {
        // A failure from before the last reset must not overwrite the floor and the zero gate that
        // reset restored.
        if (attempt.generation != generation) return null
        val delay = RetryPacing.delayMs(attempt.stepMs, busy, random())
        // This overwrites the gate set in begin, so the back-off is measured from when the attempt
        // ended, not when it started.
        nextAt = endedAt + delay
        return delay
    }

    /**
     * Teardown reset: bump the generation (stale in-flight failures
     * become no-ops), restore the floor, allow immediate re-provision.
     */
    @Synchronized
    fun reset() {
        generation += 1
        stepMs = minStepMs
        // Zero lets the next begin pass at once for any non-negative now.
        nextAt = 0
    }
}
