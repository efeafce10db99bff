package app.calrino.android.auth

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONObject

/**
 * TokenStore backed by the WebView's Capacitor Preferences, so the WebView and the native side
 * read and write the same session.
 *
 * Capacitor keeps Preferences in the "CapacitorStorage" SharedPreferences. The session is a JSON
 * object stored under "calrino.session" with accessToken and refreshToken fields.
 */
class WebSessionStore(context: Context) : TokenStore {

    // Opened with MODE_MULTI_PROCESS so other processes see the current session.
    private val appContext = context.applicationContext

    @Suppress("DEPRECATION")
    private fun prefs() = appContext.getSharedPreferences(CAP_STORAGE, Context.MODE_MULTI_PROCESS)

    /**
     * A missing key or a value that doesn't parse as JSON both read as no session, so a corrupt
     * entry never throws.
     */
    private fun session(p: SharedPreferences = prefs()): JSONObject? {
        val raw = p.getString(KEY_SESSION, null) ?: return null
        return runCatching { JSONObject(raw) }.getOrNull()
    }

    /**
     * optString gives "" for a missing field, and takeIf turns blank into null, so a missing or
     * empty token reads as absent.
     */
    override val accessToken: String? get() = session()?.optString("accessToken")?.takeIf { it.isNotBlank() }

    override val refreshToken: String? get() = session()?.optString("refreshToken")?.takeIf { it.isNotBlank() }

    /** Compare-and-set: when rotatedFrom is given, only writes if it matches the stored refresh token. */
    override fun saveTokens(accessToken: String, refreshToken: String, expiresInSeconds: Long, rotatedFrom: String?): Boolean {
        val p = prefs()
        // Only updates a session the WebView already stored. With none present, nothing is written
        // and false is returned.
        val json = session(p) ?: return false
        // A stored session with no refreshToken field compares as "", so any non-empty rotatedFrom
        // fails here.
        if (rotatedFrom != null && json.optString("refreshToken") != rotatedFrom) return false
        json.put("accessToken", accessToken)
        json.put("refreshToken", refreshToken)
        // For example, 3600 seconds gives now + 3,600,000 ms. A non-positive value drops any old
        // expiry so a stale time isn't kept with the new token.
        if (expiresInSeconds > 0) {
            // Absolute wall-clock expiry in milliseconds.
            json.put("accessTokenExpiresAt", System.currentTimeMillis() + expiresInSeconds * 1000L)
        } else {
            json.remove("accessTokenExpiresAt")
        }
        // commit() not apply(): the write is synchronous and its result is returned.
        return p.edit().putString(KEY_SESSION, json.toString()).commit()
    }

    /** True while the WebView holds a logged-in session. */
    fun isLoggedIn(): Boolean = accessToken != null

    /**
     * Unset keys fall back to "", except the routing region, which falls back to "cn".
     */
    val selectedNode: String get() = prefs().getString(KEY_SELECTED_NODE, null) ?: ""
    val selectedNodeSet: String get() = prefs().getString(KEY_SELECTED_NODE_SET, null) ?: ""
    val smartRoutingRegion: String get() = prefs().getString(KEY_SMART_ROUTING, null) ?: "cn"
    val customRules: String get() = prefs().getString(KEY_CUSTOM_RULES, null) ?: ""

    private companion object {
        const val CAP_STORAGE = "CapacitorStorage"
        const val KEY_SESSION = "calrino.session"
        const val KEY_SELECTED_NODE = "calrino.selectedNode"
        const val KEY_SELECTED_NODE_SET = "calrino.selectedNodeSet"
        const val KEY_SMART_ROUTING = "calrino.smartRouting"
        const val KEY_CUSTOM_RULES = "calrino.customRules"
    }
}
