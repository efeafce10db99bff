/*
 * Carries the helper tokens and positive lifetimes from a successful token exchange.
 */
package app.calrino.android.net

data class HelperMaterial(
    val helperToken: String,
    val helperRefreshToken: String,
    val expiresIn: Long,
    val refreshExpiresIn: Long,
)
