package app.calrino.android.vpn

import kotlinx.coroutines.flow.FlowCollector

// Forwards every VpnStatus transition to the service's state broadcast.
internal class StateBroadcastCollector(
    private val service: CalrinoVpnService,
) : FlowCollector<VpnStatus> {
    /**
     * Called once per emitted status, in emission order, with no filtering or deduplication.
     */
    override suspend fun emit(value: VpnStatus) {
        service.broadcastState(value)
    }
}
