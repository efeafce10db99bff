/*
 * Carries a VPN status snapshot between components as an Intent. toIntent writes each field as an
 * extra under the VPN_STATE action, and fromIntent reads them back, filling in defaults for any
 * missing extra. connectedSince is the only nullable field: it is written only when set and read
 * back as null when absent, so a round trip keeps the null.
 */
package app.calrino.android.vpn

import android.content.Intent

/**
 * Every field has a default, so callers can name only the fields they know. The data class
 * provides copy for updating single fields.
 */
data class VpnStatus(
    val state: String = "disconnected",
    val phase: String = "",
    val message: String = "",
    val connectedSince: Long? = null,
    val activeNodeId: String = "",
    val retryAttempt: Int = 0,
    val retryStartedAt: Long = 0,
    val retryNextAt: Long = 0,
    val directBlocked: String = "",
    val directBlockedAt: Long = 0
) {
    fun toIntent(): Intent {
        return Intent(ACTION_STATE).apply {
            putExtra(EXTRA_STATE, state)
            putExtra(EXTRA_PHASE, phase)
            putExtra(EXTRA_MESSAGE, message)
            putExtra(EXTRA_ACTIVE_NODE, activeNodeId)
            putExtra(EXTRA_RETRY_ATTEMPT, retryAttempt)
            putExtra(EXTRA_RETRY_STARTED_AT, retryStartedAt)
            putExtra(EXTRA_RETRY_NEXT_AT, retryNextAt)
            putExtra(EXTRA_DIRECT_BLOCKED, directBlocked)
            putExtra(EXTRA_DIRECT_BLOCKED_AT, directBlockedAt)
            // Skipping the extra when the value is null lets fromIntent tell "never connected"
            // apart from a real timestamp of 0.
            connectedSince?.let { putExtra(EXTRA_CONNECTED_SINCE, it) }
        }
    }

    companion object {
        /**
         * Only the action is public; the extra keys are private, so extras should be built and
         * parsed only through toIntent and fromIntent.
         */
        const val ACTION_STATE = "app.calrino.android.action.VPN_STATE"
        private const val EXTRA_STATE = "state"
        private const val EXTRA_PHASE = "phase"
        private const val EXTRA_MESSAGE = "message"
        private const val EXTRA_CONNECTED_SINCE = "connected_since"
        private const val EXTRA_ACTIVE_NODE = "active_node"
        private const val EXTRA_RETRY_ATTEMPT = "retry_attempt"
        private const val EXTRA_RETRY_STARTED_AT = "retry_started_at"
        private const val EXTRA_RETRY_NEXT_AT = "retry_next_at"
        private const val EXTRA_DIRECT_BLOCKED = "direct_blocked"
        private const val EXTRA_DIRECT_BLOCKED_AT = "direct_blocked_at"

        fun fromIntent(intent: Intent): VpnStatus {
            // An Intent with no extras gives the same values as VpnStatus(): "disconnected", empty
            // strings, zeros and a null connectedSince.
            return VpnStatus(
                state = intent.getStringExtra(EXTRA_STATE) ?: "disconnected",
                phase = intent.getStringExtra(EXTRA_PHASE) ?: "",
                message = intent.getStringExtra(EXTRA_MESSAGE) ?: "",
                connectedSince = if (intent.hasExtra(EXTRA_CONNECTED_SINCE))
                    intent.getLongExtra(EXTRA_CONNECTED_SINCE, 0L) else null,
                activeNodeId = intent.getStringExtra(EXTRA_ACTIVE_NODE) ?: "",
                retryAttempt = intent.getIntExtra(EXTRA_RETRY_ATTEMPT, 0),
                retryStartedAt = intent.getLongExtra(EXTRA_RETRY_STARTED_AT, 0),
                retryNextAt = intent.getLongExtra(EXTRA_RETRY_NEXT_AT, 0),
                directBlocked = intent.getStringExtra(EXTRA_DIRECT_BLOCKED) ?: "",
                directBlockedAt = intent.getLongExtra(EXTRA_DIRECT_BLOCKED_AT, 0)
            )
        }
    }
}
