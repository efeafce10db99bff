/*
 * Carries a connect request into the VPN service as Intent extras and rebuilds it there. toIntent
 * always writes the node, region and candidates, and writes the custom rules, access token and
 * helper material only when they are present. fromIntent reads them back, giving empty strings for
 * absent extras and 0 for absent expiry values. Helper material is restored only when both of its
 * tokens are non-empty.
 */
package app.calrino.android.vpn

import android.content.Intent

import app.calrino.android.net.HelperMaterial

/** Intent extras handed to the VPN service for a (re)connect to [nodeId]. */
data class ConnectRequest(
    val nodeId: String,
    val region: String,
    val accessToken: String = "",
    val material: HelperMaterial? = null,
    val candidates: String = "",
    /** The user's custom routing rules; empty means none. */
    val customRules: String = "",
) {
    /**
     * The intent is changed in place and returned, so the caller can chain it, as the service's
     * connect does before starting the service.
     */
    fun toIntent(intent: Intent): Intent = intent.apply {
        putExtra(EXTRA_NODE_ID, nodeId)
        putExtra(EXTRA_REGION, region)
        putExtra(EXTRA_CANDIDATES, candidates)
        // Only sent when set.
        if (customRules.isNotEmpty()) putExtra(EXTRA_CUSTOM_RULES, customRules)
        if (accessToken.isNotEmpty()) putExtra(EXTRA_ACCESS_TOKEN, accessToken)
        // All four helper fields travel together. The two expiry values are Longs and are read
        // back with getLongExtra.
        material?.let {
            putExtra(EXTRA_HELPER_TOKEN, it.helperToken)
            putExtra(EXTRA_HELPER_REFRESH_TOKEN, it.helperRefreshToken)
            putExtra(EXTRA_EXPIRES_IN, it.expiresIn)
            putExtra(EXTRA_REFRESH_EXPIRES_IN, it.refreshExpiresIn)
        }
    }

    companion object {
        /**
         * A null intent yields a request with every field empty and no material.
         */
        fun fromIntent(intent: Intent?): ConnectRequest {
            val hToken = intent?.getStringExtra(EXTRA_HELPER_TOKEN)
            val hRefresh = intent?.getStringExtra(EXTRA_HELPER_REFRESH_TOKEN)
            // For example, a helper token with an empty refresh token gives material = null. With
            // no access token either, startTunnel then keeps whatever token or material it already
            // held.
            val material = if (!hToken.isNullOrEmpty() && !hRefresh.isNullOrEmpty()) {
                HelperMaterial(
                    helperToken = hToken,
                    helperRefreshToken = hRefresh,
                    expiresIn = intent!!.getLongExtra(EXTRA_EXPIRES_IN, 0L),
                    refreshExpiresIn = intent.getLongExtra(EXTRA_REFRESH_EXPIRES_IN, 0L),
                )
            } else null
            return ConnectRequest(
                nodeId = intent?.getStringExtra(EXTRA_NODE_ID).orEmpty(),
                region = intent?.getStringExtra(EXTRA_REGION).orEmpty(),
                accessToken = intent?.getStringExtra(EXTRA_ACCESS_TOKEN).orEmpty(),
                material = material,
                candidates = intent?.getStringExtra(EXTRA_CANDIDATES).orEmpty(),
                customRules = intent?.getStringExtra(EXTRA_CUSTOM_RULES).orEmpty(),
            )
        }

        private const val EXTRA_NODE_ID = "node_id"
        private const val EXTRA_REGION = "region"
        /**
         * Same key string as the service's EXTRA_LIVE_CANDIDATES, so the connect and
         * set-candidates intents share it.
         */
        private const val EXTRA_CANDIDATES = "candidates"
        private const val EXTRA_CUSTOM_RULES = "custom_rules"
        private const val EXTRA_ACCESS_TOKEN = "access_token"
        private const val EXTRA_HELPER_TOKEN = "helper_token"
        private const val EXTRA_HELPER_REFRESH_TOKEN = "helper_refresh_token"
        private const val EXTRA_EXPIRES_IN = "expires_in"
        private const val EXTRA_REFRESH_EXPIRES_IN = "refresh_expires_in"
    }
}
