package app.calrino.android.vpn

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Process

/**
 * TUN-conflict detection — pure verdict + thin system-service reader.
 *
 *  1. **Foreign VPN covering the device**: the current default network is a
 *     VPN transport ([foreignVpnCarriesUs]).
 *  2. **Our own tun is up** ([ownTunUp]), told apart from a tun brought up by
 *     some other app.
 */
object VpnConflict {

    /** Stable code prefix for status lines. */
    const val CODE = "TUN_CONFLICT_DEFAULT_ROUTE"

    /** Full message reported for the conflict. */
    const val MESSAGE = "$CODE: another VPN is active"

    /** Marker value for a revoked session. */
    const val REVOKED = "revoked"

    /**
     * Pure verdict: given whether the current default network is a VPN
     * transport, the reason that should be recorded, or null.
     */
    fun verdict(defaultNetworkIsVpn: Boolean): String? =
        if (defaultNetworkIsVpn) MESSAGE else null

    /**
     * Does the current default network carry a VPN transport? Best-effort:
     * a failed lookup answers false.
     */
    fun foreignVpnCarriesUs(cm: ConnectivityManager?): Boolean = runCatching {
        // With no default network, there is nothing for a foreign VPN to carry, so the answer is
        // false.
        val active = cm?.activeNetwork ?: return false
        // Missing capabilities for the default network count as not VPN.
        verdict(cm.getNetworkCapabilities(active)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true) != null
    }.getOrDefault(false)

    /**
     * Is our own tun present?
     *
     * API 30+: a VPN-transport network is ours when `caps.ownerUid == Process.myUid()`.
     *
     * Older APIs, where the owner uid isn't available: ownership is inferred when a
     * VPN-transport network is tracked and the default network does not carry a VPN
     * transport.
     *
     * False on a null manager or a platform/read error.
     */
    fun ownTunUp(cm: ConnectivityManager?): Boolean = runCatching {
        // Only VPN-transport capabilities are kept. A null network list ends the check as false.
        val caps = cm?.allNetworks
            ?.mapNotNull { cm.getNetworkCapabilities(it)?.takeIf { c -> c.hasTransport(NetworkCapabilities.TRANSPORT_VPN) } }
            ?: return false
        // Below API 30 ownerUid is never read, so ownedByUs stays false and only the default-route
        // inference applies.
        val ownedByUs = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
            caps.any { it.ownerUid == Process.myUid() }
        // On API 30+, when no VPN is owned by our uid, the default-route inference still applies.
        // A tracked VPN counts as ours while the default network is not a VPN.
        isOwnTun(
            vpnCount = caps.size,
            ownedByUs = ownedByUs,
            foreignCarriesUs = !ownedByUs && foreignVpnCarriesUs(cm),
        )
    }.getOrDefault(false)

    /** Poll interval for [awaitForeignVpn]. */
    private const val POLL_MS = 200L

    /**
     * Block until the foreign-VPN default-route state reaches [want] or
     * [timeoutMs] elapses; returns the last-read state.
     */
    fun awaitForeignVpn(
        cm: ConnectivityManager?,
        want: Boolean,
        timeoutMs: Long,
    ): Boolean {
        // The loop reads at least once, even with a zero or negative timeout.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            val now = foreignVpnCarriesUs(cm)
            // The returned value is the last read, not the wanted one. The total wait may exceed
            // timeoutMs by up to one poll.
            if (now == want || System.currentTimeMillis() >= deadline) return now
            // This blocks the calling thread. An interrupt ends the wait with
            // InterruptedException.
            Thread.sleep(POLL_MS)
        }
    }

    /**
     * The pure ownership verdict, split out for tests (Android capability objects
     * can't be built off-device). True when at least one VPN network is tracked and
     * it is either proven ours ([ownedByUs]) or no foreign VPN carries the default
     * route ([foreignCarriesUs] false).
     */
    fun isOwnTun(vpnCount: Int, ownedByUs: Boolean, foreignCarriesUs: Boolean): Boolean =
        vpnCount > 0 && (ownedByUs || !foreignCarriesUs)
}
