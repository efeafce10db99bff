package app.calrino.android.vpn

import android.app.ApplicationExitInfo
import android.os.SystemClock
import android.util.Log

import mobile.Mobile

private const val HOST_LOG_TAG = "CalrinoVpn"

// Every log line goes to logcat and is mirrored into the core's host log.
// The mirror is best-effort, so a failure there never stops the logcat line.
internal fun hostLogI(msg: String): Int = Log.i(HOST_LOG_TAG, msg).also {
    runCatching { Mobile.hostLog("I $msg") }
}
internal fun hostLogW(msg: String): Int = Log.w(HOST_LOG_TAG, msg).also {
    runCatching { Mobile.hostLog("W $msg") }
}
internal fun hostLogE(msg: String): Int = Log.e(HOST_LOG_TAG, msg).also {
    runCatching { Mobile.hostLog("E $msg") }
}

// Wall-clock time of the last boot, in epoch milliseconds.
internal fun bootEpochMs(): Long = System.currentTimeMillis() - SystemClock.elapsedRealtime()

// Space-separated "key=value" tokens; split to a map for field-by-field compare.
internal fun markerFields(text: String): Map<String, String> =
    text.split(' ').mapNotNull { token ->
        val i = token.indexOf('=')
        // A token without '=', or starting with '=', is dropped. The value keeps any further '='
        // and may be empty, and a repeated key keeps its last value. Example: "a=1 b= =x c" gives
        // {a=1, b=""}.
        if (i > 0) token.substring(0, i) to token.substring(i + 1) else null
    }.toMap()

/**
 * An unlisted code maps to "unknown". The raw code is always appended in parentheses, so differing
 * codes stay distinguishable.
 */
internal fun exitReasonName(r: Int): String = (when (r) {
    ApplicationExitInfo.REASON_EXIT_SELF -> "exit-self"
    ApplicationExitInfo.REASON_SIGNALED -> "signaled"
    ApplicationExitInfo.REASON_LOW_MEMORY -> "low-memory"
    ApplicationExitInfo.REASON_CRASH -> "crash"
    ApplicationExitInfo.REASON_CRASH_NATIVE -> "crash-native"
    ApplicationExitInfo.REASON_ANR -> "anr"
    ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "initialization-failure"
    ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "permission-change"
    ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "excessive-resource-usage"
    ApplicationExitInfo.REASON_USER_REQUESTED -> "user-requested"
    ApplicationExitInfo.REASON_USER_STOPPED -> "user-stopped"
    ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "dependency-died"
    ApplicationExitInfo.REASON_OTHER -> "other"
    ApplicationExitInfo.REASON_FREEZER -> "freezer"
    ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE -> "package-state-change"
    ApplicationExitInfo.REASON_PACKAGE_UPDATED -> "package-updated"
    else -> "unknown"
}) + "($r)"

// Process importance values -> readable.
internal fun importanceName(i: Int): String = when (i) {
    // Only exact values are named; anything else, such as a value between two listed levels,
    // yields "?".
    100 -> "foreground"
    125 -> "foreground-service"
    200 -> "visible"
    230 -> "perceptible"
    300 -> "service"
    325 -> "top-sleeping"
    350 -> "cant-save-state"
    400 -> "cached"
    1000 -> "gone"
    else -> "?"
}

// onTrimMemory levels -> readable.
internal fun trimLevelName(level: Int): String = when (level) {
    // Levels are matched exactly, so a level not listed here yields "?".
    android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN -> "ui-hidden"
    android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE -> "running-moderate"
    android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW -> "running-low"
    android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL -> "running-critical"
    android.content.ComponentCallbacks2.TRIM_MEMORY_BACKGROUND -> "background"
    android.content.ComponentCallbacks2.TRIM_MEMORY_MODERATE -> "moderate"
    android.content.ComponentCallbacks2.TRIM_MEMORY_COMPLETE -> "complete"
    else -> "?"
}
