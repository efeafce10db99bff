package app.calrino.android.vpn

import android.net.ConnectivityManager

// onRevoke fires both for a user-initiated disconnect and when another app's
// VPN takes over. Wait up to 3 s for a foreign VPN to tell the two apart, then
// stop the tunnel either way.
internal fun CalrinoVpnService.handleRevoke(cm: ConnectivityManager) {
    if (VpnConflict.awaitForeignVpn(cm, true, CalrinoVpnService.REVOKE_TAKEOVER_WAIT_MS)) {
        hostLogW("onRevoke: another app's VPN now carries our traffic")
        // Route conflict: surface it as an error state instead of a silent stop.
        VpnStateBus.update("error", message = VpnConflict.MESSAGE)
    } else {
        hostLogI("onRevoke: no other VPN appeared — treating it as the user's own disconnect")
    }
    // Runs on both branches, so on a conflict the error state is published before the tunnel
    // stops.
    stopTunnel()
}
