package app.calrino.android.capacitor

import android.util.Log

import mobile.Mobile

private const val CONFLICT_SETTLE_MS = 3000L
private const val CONSENT_BLOCKED = "VPN_CONSENT_BLOCKED: VPN consent denied by the system without a dialog"
private const val CONSENT_DENIED = "VPN_CONSENT_DENIED: VPN consent denied"
private const val CONSENT_NO_DIALOG_MS = 600L
/**
 * Same key WebSessionStore reads the shared session from.
 */
private const val SESSION_KEY = "calrino.session"
private const val STALE_SNAPSHOT_MS = 5000L
private const val TAG = "CalrinoVpn"

// Logs to logcat and, best effort, to the native core's host log.
private fun appLog(msg: String) {
    Log.i(TAG, "app: $msg")
    // A failing native log call is swallowed. The logcat line above is always written first.
    runCatching { Mobile.hostLog("app: $msg") }
}
