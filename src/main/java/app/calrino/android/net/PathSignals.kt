package app.calrino.android.net

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import java.io.File
import java.util.TimeZone
import mobile.Mobile

/**
 * Pushes the device timezone and the stored Smart Routing choice to the engine
 * as path signals, and reports when the resulting node set changes.
 */
object PathSignals {

    const val CAP_STORAGE = "CapacitorStorage"
    /** Persisted by the web app (Smart Routing picker) as a STRING value. */
    const val KEY_SMART_ROUTING = "calrino.smartRouting"
    const val ENTRIES_CACHE_FILE = "backend-entries.json"

    private var entriesCacheSet = false
    private var lastHint: String? = null
    private var lastTimezone: String? = null

    /** The persisted Smart Routing choice, or "" when unset. */
    fun storedSmartRouting(context: Context): String =
        context.applicationContext
            .getSharedPreferences(CAP_STORAGE, Context.MODE_PRIVATE)
            .getString(KEY_SMART_ROUTING, null) ?: ""

    /**
     * Resolve `timezone` + `smartRouting`, feed them to the engine, and — if the
     * pushed hint ACTUALLY CHANGED — return a one-line user-visible status (null
     * when unchanged). Non-fatal: any engine failure is reported as "not sent"
     * instead of being thrown.
     */
    @Synchronized
    fun send(
        context: Context,
        smartRouting: String = storedSmartRouting(context),
        timezone: String? = null,
    ): String? {
        // A null or blank timezone, such as a missing broadcast extra, falls back to the device
        // default zone.
        val tz = timezone?.takeIf { it.isNotBlank() } ?: TimeZone.getDefault().id
        // Recorded before the engine call, so nodeSet reuses this zone even when the push below
        // fails.
        lastTimezone = tz
        if (!entriesCacheSet) {
            // The flag is set before the attempt, so a failed cache setup is never retried.
            entriesCacheSet = true
            // Point the engine's entries cache at app-private storage once; failures are ignored.
            runCatching {
                val path = File(context.applicationContext.filesDir, ENTRIES_CACHE_FILE).path
                Mobile.setEntriesCache(path)
            }
        }
        return runCatching {
            val hint = Mobile.setPathSignals(tz, smartRouting)
            // This return exits send itself, because runCatching is inline, so a repeated hint
            // yields null.
            if (hint == lastHint) return null
            lastHint = hint
            // An empty hint is shown to the user as "standard".
            val target = hint.ifEmpty { "standard" }
            val disp = smartRouting.ifEmpty { "(unset)" }
            "path signals: node set=$target tz=$tz region=$disp — ${Mobile.pathStatus()}"
        }.getOrElse { throwable ->
            "path signals: not sent (${throwable.javaClass.simpleName}: ${throwable.message})"
        }
    }

    /**
     * The node set the engine returns for the last timezone and the stored
     * Smart Routing choice; "" on failure.
     */
    @Synchronized
    fun nodeSet(context: Context): String =
        runCatching {
            // Before any send, this uses the device default zone.
            val tz = lastTimezone ?: TimeZone.getDefault().id
            Mobile.setPathSignals(tz, storedSmartRouting(context))
        }.getOrDefault("")

    fun deviceChangeFilter(): IntentFilter = IntentFilter(Intent.ACTION_TIMEZONE_CHANGED)

    fun deviceChangeReceiver(onLine: (String) -> Unit): BroadcastReceiver =
        object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // When this extra is absent, send falls back to the device default zone.
                val tz = intent.getStringExtra(Intent.EXTRA_TIMEZONE)
                send(context, timezone = tz)?.let(onLine)
            }
        }
}
