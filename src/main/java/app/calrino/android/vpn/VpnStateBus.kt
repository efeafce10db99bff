package app.calrino.android.vpn

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Process-local VPN state bus — the service writes, observers read [status].
 */
object VpnStateBus {
    private val _status = MutableStateFlow(VpnStatus())
    val status: StateFlow<VpnStatus> = _status.asStateFlow()

    fun update(
        state: String,
        phase: String = "",
        message: String = "",
        activeNodeId: String? = null,
        // Node-lane reconnect snapshot.
        retryAttempt: Int = 0,
        retryStartedAt: Long = 0L,
        retryNextAt: Long = 0L,
        // Direct-tunnel block state.
        directBlocked: String = "",
        directBlockedAt: Long = 0L,
    ) {
        val prev = _status.value
        // The stamp is set only on the transition into "connected". Repeated connected updates
        // keep it, and any other state clears it.
        val connectedSince = when {
            state == "connected" && prev.state != "connected" -> System.currentTimeMillis()
            state == "connected" -> prev.connectedSince
            else -> null
        }
        // Each update replaces the whole status. Retry and direct-tunnel fields not passed again
        // fall back to their defaults, but the node id survives a null.
        _status.value = VpnStatus(
            state = state,
            phase = phase,
            message = message,
            connectedSince = connectedSince,
            // Keep the last non-null node id.
            activeNodeId = activeNodeId ?: prev.activeNodeId,
            // The reconnect snapshot is carried through; the defaults reset it on a
            // plain phase update.
            retryAttempt = retryAttempt,
            retryStartedAt = retryStartedAt,
            retryNextAt = retryNextAt,
            // Direct-tunnel state rides every update; the defaults clear it.
            directBlocked = directBlocked,
            directBlockedAt = directBlockedAt,
        )
    }
}
