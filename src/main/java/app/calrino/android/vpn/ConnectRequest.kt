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
     * Writes into the given intent and returns it. Extras already on that intent are not removed.
     */
    fun toIntent(intent: Intent): Intent = intent.apply {
        putExtra("node_id", nodeId)
        putExtra("region", region)
        putExtra("candidates", candidates)
        // Only sent when set.
        if (customRules.isNotEmpty()) putExtra("custom_rules", customRules)
        // An empty token is left out, and fromIntent reads a missing one back as empty, so the
        // round trip holds.
        if (accessToken.isNotEmpty()) putExtra("access_token", accessToken)
        // The helper material is written as a whole or not at all.
        material?.let {
            putExtra("helper_token", it.helperToken)
            putExtra("helper_refresh_token", it.helperRefreshToken)
            putExtra("expires_in", it.expiresIn)
            putExtra("refresh_expires_in", it.refreshExpiresIn)
        }
    }

    companion object {
        fun fromIntent(intent: Intent?): ConnectRequest {
            val hToken = intent?.getStringExtra("helper_token")
            val hRefresh = intent?.getStringExtra("helper_refresh_token")
            // Both tokens must be non-empty. If either is missing, the expiry extras are ignored
            // and material is null. Missing expiries read as 0.
            val material = if (!hToken.isNullOrEmpty() && !hRefresh.isNullOrEmpty()) {
                HelperMaterial(
                    helperToken = hToken,
                    helperRefreshToken = hRefresh,
                    expiresIn = intent!!.getLongExtra("expires_in", 0L),
                    refreshExpiresIn = intent.getLongExtra("refresh_expires_in", 0L),
                )
            } else null
            // A null intent gives every string field empty and no material.
            return ConnectRequest(
                nodeId = intent?.getStringExtra("node_id").orEmpty(),
                region = intent?.getStringExtra("region").orEmpty(),
                accessToken = intent?.getStringExtra("access_token").orEmpty(),
                material = material,
                candidates = intent?.getStringExtra("candidates").orEmpty(),
                customRules = intent?.getStringExtra("custom_rules").orEmpty(),
            )
        }

        /**
         * These are the same keys as the literals in toIntent and fromIntent, so a rename must
         * change both.
         */
        private const val EXTRA_NODE_ID = "node_id"
        private const val EXTRA_REGION = "region"
        private const val EXTRA_CANDIDATES = "candidates"
        private const val EXTRA_CUSTOM_RULES = "custom_rules"
        private const val EXTRA_ACCESS_TOKEN = "access_token"
        private const val EXTRA_HELPER_TOKEN = "helper_token"
        private const val EXTRA_HELPER_REFRESH_TOKEN = "helper_refresh_token"
        private const val EXTRA_EXPIRES_IN = "expires_in"
        private const val EXTRA_REFRESH_EXPIRES_IN = "refresh_expires_in"
    }
}
