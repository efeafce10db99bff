package app.calrino.android.auth

import org.json.JSONException

/**
 * The token storage AccountManager consumes; [SecureStore] implements it.
 */
interface TokenStore {
    /**
     * Null means not signed in. AccountManager then throws NeedLoginException before making any
     * request.
     */
    val accessToken: String?
    val refreshToken: String?

    /**
     * Persists a new token pair. [rotatedFrom] is the refresh token that was used to obtain
     * it, or null. Returns whether the write was applied.
     */
    @Throws(JSONException::class)
    fun saveTokens(
        accessToken: String,
        refreshToken: String,
        expiresInSeconds: Long = 0,
        rotatedFrom: String? = null,
    ): Boolean
}
