package app.calrino.android.vpn

import android.content.Context
import android.os.SystemClock

/**
 * Persisted VPN state snapshot that survives process death: state, phase,
 * message, connected-since time and the monotonic time of the last write.
 */
object VpnStatePersist {
    private const val FILE = "calrino_vpn_state"
    private const val K_STATE = "state"
    private const val K_PHASE = "phase"
    private const val K_MESSAGE = "message"
    private const val K_SINCE = "connectedSince"
    // Monotonic write time: immune to wall-clock jumps.
    private const val K_AT = "updatedAt"

    fun write(context: Context, s: VpnStatus) {
        // A null connectedSince is stored as -1, and read maps that back to null.
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_MULTI_PROCESS)
            .edit()
            .putString(K_STATE, s.state)
            .putString(K_PHASE, s.phase)
            .putString(K_MESSAGE, s.message)
            .putLong(K_SINCE, s.connectedSince ?: -1L)
            .putLong(K_AT, SystemClock.elapsedRealtime())
            .commit() // synchronous write
    }

    /** Milliseconds since last write; [Long.MAX_VALUE] when nothing was ever written or the
     * monotonic clock moved backwards (reboot). */
    fun ageMs(context: Context): Long {
        val prefs = context.applicationContext.getSharedPreferences(FILE, Context.MODE_MULTI_PROCESS)
        val at = prefs.getLong(K_AT, -1L)
        // A value of -1 means no write ever recorded a time.
        if (at < 0L) return Long.MAX_VALUE
        val delta = SystemClock.elapsedRealtime() - at
        // elapsedRealtime restarts at boot, so a stored time ahead of the current clock means a
        // reboot. Its age is unknown.
        return if (delta >= 0L) delta else Long.MAX_VALUE
    }

    fun read(context: Context): VpnStatus {
        val prefs = context.applicationContext.getSharedPreferences(FILE, Context.MODE_MULTI_PROCESS)
        // Any value of zero or below, including the -1 written for null, reads back as no
        // connected-since time.
        val since = prefs.getLong(K_SINCE, -1L)
        // When nothing was ever written, the snapshot reads as "disconnected" with empty phase and
        // message.
        return VpnStatus(
            state = prefs.getString(K_STATE, "disconnected") ?: "disconnected",
            phase = prefs.getString(K_PHASE, "") ?: "",
            message = prefs.getString(K_MESSAGE, "") ?: "",
            connectedSince = since.takeIf { it > 0L },
        )
    }
}
