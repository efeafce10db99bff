/*
 * Keeps the signed-in email, the access/refresh token pair and a per-install device id in one
 * encrypted preferences file. Every getter reads the file on each call rather than caching, and
 * every write goes through an editor committed with apply(), which persists asynchronously.
 */
package app.calrino.android.auth

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.util.UUID

/**
 * Encrypted account store backed by EncryptedSharedPreferences.
 */
class SecureStore(context: Context) : TokenStore {
    private val prefs: SharedPreferences

    init {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        // Key names use deterministic AES256_SIV so the same name always finds its entry; values
        // use AES256_GCM.
        prefs = EncryptedSharedPreferences.create(
            context,
            FILE_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    override val accessToken: String?
        get() = prefs.getString(KEY_ACCESS, null)
    override val refreshToken: String?
        get() = prefs.getString(KEY_REFRESH, null)
    val email: String?
        get() = prefs.getString(KEY_EMAIL, null)
    /**
     * Only the access token decides this; a stored refresh token alone does not count as logged
     * in.
     */
    val isLoggedIn: Boolean
        get() = accessToken != null

    /** Stable per-install device id, sent at login. Created on first use. */
    fun deviceId(): String {
        // The first call generates a random UUID and stores it, so later calls return that same
        // id.
        prefs.getString(KEY_DEVICE_ID, null)?.let { return it }
        val fresh = UUID.randomUUID().toString()
        prefs.edit().putString(KEY_DEVICE_ID, fresh).apply()
        return fresh
    }

    fun saveSession(email: String, accessToken: String, refreshToken: String) {
        prefs.edit()
            .putString(KEY_EMAIL, email)
            .putString(KEY_ACCESS, accessToken)
            .putString(KEY_REFRESH, refreshToken)
            .apply()
    }

    /** Writes the token pair unconditionally; [expiresInSeconds] and [rotatedFrom] are
     *  not used here. Always returns true. */
    override fun saveTokens(
        accessToken: String,
        refreshToken: String,
        expiresInSeconds: Long,
        rotatedFrom: String?,
    ): Boolean {
        prefs.edit()
            .putString(KEY_ACCESS, accessToken)
            .putString(KEY_REFRESH, refreshToken)
            .apply()
        return true
    }

    /**
     * The device id is left in place, so it survives logout.
     */
    fun clearSession() {
        prefs.edit()
            .remove(KEY_EMAIL)
            .remove(KEY_ACCESS)
            .remove(KEY_REFRESH)
            .apply()
    }

    private companion object {
        /**
         * Renaming the file or any key would leave previously stored values unreachable.
         */
        const val FILE_NAME = "calrino_secure"
        const val KEY_EMAIL = "email"
        const val KEY_ACCESS = "access_token"
        const val KEY_REFRESH = "refresh_token"
        const val KEY_DEVICE_ID = "device_id"
    }
}
