/*
 * Holds the login or refresh tokens and their expiry values from the backend.
 */
package app.calrino.android.net

data class AuthSession(
    val accessToken: String,
    val refreshToken: String,
    val expiresIn: Long,
    val refreshExpiresIn: Long?,
)
