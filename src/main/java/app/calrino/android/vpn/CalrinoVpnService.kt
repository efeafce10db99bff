package app.calrino.android.vpn

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.ApplicationExitInfo
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.PowerManager
import android.os.Process
import android.os.SystemClock
import android.provider.Settings
import android.util.Log

import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

import app.calrino.android.BuildConfig
import app.calrino.android.MainActivity
import app.calrino.android.auth.AccountManager
import app.calrino.android.auth.NeedLoginException
import app.calrino.android.auth.WebSessionStore
import app.calrino.android.net.HelperMaterial
import app.calrino.android.net.PathSignals
import app.calrino.android.util.utcNowIso
import app.calrino.android.util.utcIso

import java.io.File
import java.net.Inet6Address
import java.util.concurrent.CancellationException

import kotlin.math.abs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import mobile.Mobile
import mobile.ProtectCallback
import mobile.Session

private const val HOST_LOG_TAG = "CalrinoVpn"

// Every log line goes to logcat and is mirrored into the core's host log.
// The mirror is best-effort, so a failure there never stops the logcat line.
internal fun hostLogI(msg: String): Int = Log.i(HOST_LOG_TAG, msg).also {
    runCatching { Mobile.hostLog("I $msg") }
}
internal fun hostLogW(msg: String): Int = Log.w(HOST_LOG_TAG, msg).also {
    runCatching { Mobile.hostLog("W $msg") }
}
internal fun hostLogE(msg: String): Int = Log.e(HOST_LOG_TAG, msg).also {
    runCatching { Mobile.hostLog("E $msg") }
}

// Wall-clock time of the last boot, in epoch milliseconds.
internal fun bootEpochMs(): Long = System.currentTimeMillis() - SystemClock.elapsedRealtime()

// Space-separated "key=value" tokens; split to a map for field-by-field compare.
internal fun markerFields(text: String): Map<String, String> =
    text.split(' ').mapNotNull { token ->
        val i = token.indexOf('=')
        // A token without '=', or starting with '=', is dropped. The value keeps any further '='
        // and may be empty, and a repeated key keeps its last value. Example: "a=1 b= =x c" gives
        // {a=1, b=""}.
        if (i > 0) token.substring(0, i) to token.substring(i + 1) else null
    }.toMap()

/**
 * An unlisted code maps to "unknown". The raw code is always appended in parentheses, so differing
 * codes stay distinguishable.
 */
internal fun exitReasonName(r: Int): String = (when (r) {
    ApplicationExitInfo.REASON_EXIT_SELF -> "exit-self"
    ApplicationExitInfo.REASON_SIGNALED -> "signaled"
    ApplicationExitInfo.REASON_LOW_MEMORY -> "low-memory"
    ApplicationExitInfo.REASON_CRASH -> "crash"
    ApplicationExitInfo.REASON_CRASH_NATIVE -> "crash-native"
    ApplicationExitInfo.REASON_ANR -> "anr"
    ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "initialization-failure"
    ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "permission-change"
    ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "excessive-resource-usage"
    ApplicationExitInfo.REASON_USER_REQUESTED -> "user-requested"
    ApplicationExitInfo.REASON_USER_STOPPED -> "user-stopped"
    ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "dependency-died"
    ApplicationExitInfo.REASON_OTHER -> "other"
    ApplicationExitInfo.REASON_FREEZER -> "freezer"
    ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE -> "package-state-change"
    ApplicationExitInfo.REASON_PACKAGE_UPDATED -> "package-updated"
    else -> "unknown"
}) + "($r)"

// Process importance values -> readable.
@Suppress("DEPRECATION")
internal fun importanceName(i: Int): String = when (i) {
    // Only exact values are named; anything else, such as a value between two listed levels,
    // yields "?".
    RunningAppProcessInfo.IMPORTANCE_FOREGROUND -> "foreground"
    RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE -> "foreground-service"
    RunningAppProcessInfo.IMPORTANCE_VISIBLE -> "visible"
    RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE -> "perceptible"
    RunningAppProcessInfo.IMPORTANCE_SERVICE -> "service"
    RunningAppProcessInfo.IMPORTANCE_TOP_SLEEPING -> "top-sleeping"
    RunningAppProcessInfo.IMPORTANCE_CANT_SAVE_STATE -> "cant-save-state"
    RunningAppProcessInfo.IMPORTANCE_CACHED -> "cached"
    RunningAppProcessInfo.IMPORTANCE_GONE -> "gone"
    else -> "?"
}

// onTrimMemory levels -> readable.
internal fun trimLevelName(level: Int): String = when (level) {
    // Levels are matched exactly, so a level not listed here yields "?".
    android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN -> "ui-hidden"
    android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE -> "running-moderate"
    android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW -> "running-low"
    android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL -> "running-critical"
    android.content.ComponentCallbacks2.TRIM_MEMORY_BACKGROUND -> "background"
    android.content.ComponentCallbacks2.TRIM_MEMORY_MODERATE -> "moderate"
    android.content.ComponentCallbacks2.TRIM_MEMORY_COMPLETE -> "complete"
    else -> "?"
}

/**
 * The VPN host: owns the tun fd, drives the engine ([mobile.Session]), exempts the engine's dialed
 * sockets through `VpnService.protect`, and maps the engine's state to the notification and
 * [VpnStateBus].
 *
 * Start paths:
 *  * **User tap** (`ACTION_CONNECT`): foreground first, then a connect job that fails on the first error.
 *  * **Any other start** (system start, or a restart with a `null` intent): **headless**. The request
 *    is rebuilt from persisted prefs ([WebSessionStore]) and connect failures back off and retry
 *    instead of failing.
 */
class CalrinoVpnService : VpnService() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var session: Session? = null
    private var tunFd: ParcelFileDescriptor? = null
    private var material: HelperMaterial? = null
    private var accessToken = ""
    private var currentNodeId = ""
    private var currentRegion = ""
    private var connectJob: Job? = null
    private var pollJob: Job? = null
    /** Backoff for a fresh re-provision when an established tunnel falls into an error
     *  (starting at 5s, capped at 60s). */
    private val reprovision = ReprovisionSchedule(REPROVISION_MIN_BACKOFF_MS, REPROVISION_MAX_BACKOFF_MS)
    private var errorSince = 0L
    /** Set when recovery hit a login failure (from [reprovisionNatively]). Stops the in-poll
     *  re-provision trigger until a fresh start or node switch clears it. */
    private var loginRequired = false
    /** Set when the core refuses the selected node for good (NODE_NOT_FOUND or a node-tier
     *  refusal). Stops the in-poll re-provision trigger until a fresh start or node switch clears it. */
    private var nodeRefused = false
    private var headlessStart = false
    /** Whether the current tun was built with the IPv6 family (true) or v4-only (false). */
    private var tunHasV6 = true
    /** Consecutive watcher probes showing v6 egress. */
    private var v6Hits = 0
    /** Consecutive watcher probes showing v4-only egress. */
    private var v6Misses = 0
    /** Poll tick counter; the v6 egress probe runs every [V6_PROBE_TICKS] ticks. */
    private var v6Tick = 0
    /** Network count reported by the core's v6 trip callback, drained by [maybeToggleV6]; 0 when none is pending. */
    @Volatile private var v6TripPending = 0
    /** Whether the "no network to judge" hold has already been logged. */
    private var v6HeldForNoNetwork = false
    private var connectivity: ConnectivityManager? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /** The network the tun currently egresses through (our `setUnderlyingNetworks` target). */
    @Volatile private var underlyingNetwork: Network? = null
    /** Human-readable descriptor of [underlyingNetwork] (transport / validated / metered) for
     *  diagnostics; "none" when there is no egress network. */
    @Volatile private var underlyingDesc = "none"

    override fun onCreate() {
        super.onCreate()
        // Route the Go core's stderr and diag output into files under filesDir.
        wireDiagFiles()
        PathSignals.send(this)?.let { hostLogI(it) }
        // Re-send the path signals whenever the device reports a change.
        val receiver = PathSignals.deviceChangeReceiver(DeviceLogger)
        try {
            ContextCompat.registerReceiver(
                this,
                receiver,
                PathSignals.deviceChangeFilter(),
                ContextCompat.RECEIVER_NOT_EXPORTED,
            )
            // Stored only on success, so onDestroy unregisters only a receiver that was
            // registered.
            deviceChangeReceiver = receiver
        } catch (t: Throwable) {
            hostLogW("timezone receiver unavailable (path signals fixed at start): ${t.message}")
        }
        // Persist and broadcast every status change.
        scope.launch {
            VpnStateBus.status.collect(StateBroadcastCollector(this@CalrinoVpnService))
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        // DISCONNECT and SET_CANDIDATES get a one-line log; every other start records its trigger.
        if (action == ACTION_DISCONNECT || action == ACTION_SET_CANDIDATES) {
            hostLogI(
                "onStartCommand action=${action?.substringAfterLast('.')} pid=${Process.myPid()}" +
                    " sessionUp=${session != null}",
            )
        } else {
            // The trigger is recorded before noteTunnelStarted writes it into the running marker.
            noteStartTrigger(action)
        }
        when (action) {
            ACTION_DISCONNECT -> {
                // stopTunnel runs with its default kill = true, so a disconnect ends the process.
                VpnStateBus.update("disconnected", message = VpnConflict.REVOKED)
                stopTunnel()
            }
            // Update the engine's candidate set on the live tunnel, without a teardown.
            ACTION_SET_CANDIDATES -> {
                val s = session
                if (s != null) {
                    s.setCandidates(intent?.getStringExtra(EXTRA_LIVE_CANDIDATES).orEmpty())
                } else {
                    // Without a live session nothing holds the service, so a start made only for
                    // this update stops it again.
                    stopSelf() // no live tunnel to apply the change to
                }
            }
            ACTION_CONNECT -> {
                headlessStart = false
                // action equals ACTION_CONNECT only when intent is non-null, so `!!` cannot throw
                // here.
                startTunnel(ConnectRequest.fromIntent(intent!!))
            }
            // Headless start: rebuild the request from persisted prefs.
            else -> {
                headlessStart = true
                startTunnel(headlessRequest())
            }
        }
        return START_NOT_STICKY
    }

    /** Rebuild a [ConnectRequest] from persisted prefs for a headless start. The saved node is used
     *  only if it belongs to the device's current node set; otherwise the node id is left empty so
     *  the set's default node is used. */
    private fun headlessRequest(): ConnectRequest {
        val prefs = webStore()
        val nodeSet = PathSignals.nodeSet(this)
        val selected = prefs.selectedNode
            .takeIf { prefs.selectedNodeSet == nodeSet }.orEmpty()
        if (selected.isEmpty() && prefs.selectedNode.isNotEmpty()) {
            hostLogI(
                "headless: saved node ${prefs.selectedNode} is of node set \"${prefs.selectedNodeSet}\", " +
                    "device is in \"$nodeSet\" — using that set's default",
            )
        }
        return ConnectRequest(
            nodeId = selected,
            region = prefs.smartRoutingRegion,
            material = null,
            customRules = prefs.customRules,
        )
    }

    /** How the tunnel in this process was started, recorded in the running marker by [noteTunnelStarted]. */
    private var startTrigger = "?"
    private var startAlwaysOn = "?"
    private var startLockdown = "?"

    private fun noteStartTrigger(action: String?) {
        startTrigger = when (action) {
            ACTION_CONNECT -> "user"
            VpnService.SERVICE_INTERFACE -> "system(always-on/boot)"
            null -> "system(restart)"
            else -> "system(other)"
        }
        // `isAlwaysOn`/`isLockdownEnabled` are API 29+.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The always-on and lockdown queries are best-effort. A failure is recorded as "?".
            startAlwaysOn = runCatching { isAlwaysOn.toString() }.getOrDefault("?")
            startLockdown = runCatching { isLockdownEnabled.toString() }.getOrDefault("?")
        } else {
            startAlwaysOn = "n/a"
            startLockdown = "n/a"
        }
        val sessionUp = session != null
        // A start while a session is up is a node switch on the live tunnel.
        hostLogI(
            "tunnel start: trigger=$startTrigger action=${action?.replace('.', '/') ?: "none"}" +
                " pid=${Process.myPid()} alwaysOn=$startAlwaysOn lockdown=$startLockdown" +
                if (sessionUp) " sessionUp=true (node switch on the live tunnel)" else "",
        )
    }

    private fun wireDiagFiles() {
        if (diagWired) return
        diagWired = true
        runCatching { Mobile.redirectStderr(File(filesDir, "gocrash.log").absolutePath) }
        runCatching { Mobile.setDiagFile(File(filesDir, DIAG_LOG_FILE).absolutePath) }
    }

    private fun webStore() = WebSessionStore(this)

    private fun startTunnel(req: ConnectRequest) {
        // An access token wins over helper material. When the request carries neither (a headless
        // start), the previous credential is kept. A null material means provision() exchanges a
        // fresh one.
        if (req.accessToken.isNotEmpty()) {
            accessToken = req.accessToken
            material = null
        } else if (req.material != null) {
            material = req.material
            accessToken = ""
        }
        // On a live session only candidates and node change. currentRegion stays as set by the
        // fresh start.
        val s = session
        if (s != null) {
            s.setCandidates(req.candidates)
            switchNode(s, req.nodeId)
            return
        }
        currentRegion = req.region
        freshStart(req)
    }

    private fun freshStart(req: ConnectRequest) {
        // A repeated start while the first connect is still running is ignored. The request it
        // carried is dropped.
        if (connectJob?.isActive == true) return
        // Latches left by an earlier failure would otherwise block recovery on this new tunnel.
        resetReprovision() // a fresh start clears the recovery latches and backoff
        Notifications.ensureChannel(this)
        // The service is made foreground before any slow work, because a service started through
        // startForegroundService must call startForeground promptly.
        goForeground("connecting")
        VpnStateBus.update("connecting", phase = "authorizing")

        // Sockets the core dials are exempted from the tun. Without this, its own traffic would
        // loop back into the VPN.
        Mobile.setProtect(ProtectCallback { fd ->
            val protected = protect(fd.toInt())
            if (!protected) hostLogW("VpnService.protect(fd=$fd) returned false")
            protected
        })
        noteTunnelStarted()
        val assetDir = GeoAssets.ensure(this).absolutePath
        Mobile.setAssetDir(assetDir)

        // Capture IPv6 only when the egress network has public v6 and no v6 hold is active.
        val egress = probeV6Egress(getSystemService(ConnectivityManager::class.java))
        // An active v6 hold wins even when the network shows public v6 again under the same
        // addresses.
        val enableV6 = egress == V6Egress.HAS_V6 && !v6Held()
        val v6Reason = when (egress) {
            V6Egress.HAS_V6 -> if (enableV6) {
                "IPv6: public egress present — capturing v6"
            } else {
                "IPv6: public egress present, but direct v6 dials were timing out on these " +
                    "addresses — v6 NOT provisioned (passive breaker)"
            }

            V6Egress.NO_V6 -> "IPv6: no public egress (network is v4-only) — v6 NOT " +
                "provisioned, apps fall back to v4"

            // Nothing to judge yet: start v4-only and let the watcher add v6 once a network appears.
            V6Egress.NO_NETWORK -> "IPv6: no network to judge — starting without v6; the " +
                "watcher re-evaluates once one appears"
        }
        hostLogI(v6Reason)
        // establish returns null when VPN consent is missing or the builder was rejected. fail()
        // then stops the tunnel and kills the process.
        val fd = buildTun(enableV6) ?: run {
            fail("establish failed — VPN permission not granted, or the tun was rejected (see log)")
            return
        }
        tunHasV6 = enableV6
        // The core reports broken v6 here; [maybeToggleV6] drains it and rebuilds the tun without v6.
        Mobile.setV6TripCallback { n -> v6TripPending = n.toInt() }
        Mobile.setV6Captured(enableV6)

        tunFd = fd
        // After detachFd the ParcelFileDescriptor no longer owns the descriptor, so tunFdInt is
        // the only handle. It must be closed through
        // ParcelFileDescriptor.adoptFd(tunFdInt).close(), as stopTunnel and rebuildTunForV6 do.
        tunFdInt = fd.detachFd()
        val s = Session("https://client-api.vendor.example", assetDir, MTU.toLong()) { line ->
            Log.i(TAG, line)
        }
        s.setCandidates(req.candidates)
        hostLogI("failover candidates: ${req.candidates.ifEmpty { "(none)" }}")
        s.setCustomRules(req.customRules)
        // session is set before the connect job finishes. A start that arrives meanwhile takes the
        // switchNode path, which cancels this job.
        session = s
        registerNetworkCallback()
        registerWakeReceiver()

        connectJob = scope.launch {
            // The base wait goes 2s, 4s, 8s, 16s, 30s, 30s and so on. RetryPacing derives the
            // actual wait from the base and whether the backend reported busy.
            var retryBackoffMs = HEADLESS_FRESH_RETRY_MIN_MS
            while (isActive) {
                try {
                    // The node is resolved inside the job because defaultNodeFor suspends. An
                    // empty request node id means the account's default for the current node set.
                    currentNodeId = req.nodeId.ifEmpty { defaultNodeFor() }
                    provision(s)
                    s.connectWithFd(tunFdInt.toLong(), currentNodeId, currentRegion)
                    return@launch
                } catch (e: NeedLoginException) {
                    failNeedLogin("需要重新登录：${e.message}")
                    return@launch
                } catch (e: Exception) {
                    // A node refused for good is not retried.
                    if (isRefusedForGood(e)) {
                        nodeRefused = true
                        failRefused("connect failed: ${e.message}")
                        return@launch
                    }
                    // A user-started connect fails on the first error. fail() tears down with the
                    // default kill = true, which ends the process.
                    if (!headlessStart) { fail(conflictOr("connect failed: ${e.message}")); return@launch }
                    // Headless: retry indefinitely, doubling the base wait from 2s up to 30s.
                    val wait = RetryPacing.delayMs(retryBackoffMs, RetryPacing.isBackendBusy(e))
                    hostLogW("headless connect attempt failed: ${e.message}; retry in ${wait}ms")
                    VpnStateBus.update("reconnecting", message = e.message ?: "")
                    delay(wait)
                    retryBackoffMs = minOf(retryBackoffMs * 2, HEADLESS_FRESH_RETRY_MAX_MS)
                }
            }
        }
        // Poll state here to drive the notification and the bus.
        startStatePolling(s)
    }

    /** Establish the tun. When [enableV6] is true an IPv6 ULA /128 and a `::/1`+`8000::/1` route
     *  split are added so v6 traffic enters the tun; otherwise the tun is v4-only. Returns null
     *  (already logged) on establish failure. */
    private fun buildTun(enableV6: Boolean): ParcelFileDescriptor? {
        return try {
            val b = Builder()
                .setSession(VPN_SESSION_NAME)
                .setMtu(MTU)
                .addAddress(TUN_ADDRESS, TUN_PREFIX)
                // Two /1 routes cover all of IPv4.
                .addRoute("0.0.0.0", 1)
                .addRoute("128.0.0.0", 1)
                .addDnsServer(DNS_SERVER)
                .setConfigureIntent(configurePendingIntent())
                .setBlocking(true)
            if (enableV6) {
                b.addAddress(TUN_ADDRESS6, TUN_PREFIX6)
                    .addRoute("::", 1)
                    .addRoute("8000::", 1)
            }
            // Keep our own app off the tun.
            runCatching { b.addDisallowedApplication(packageName) }
            // Pin the tun's egress to the real egress network (or none when there is none).
            val cm = getSystemService(ConnectivityManager::class.java)
            val real = cm?.let { egressNetwork(it) }
            // The tun's egress is pinned now, and the network callback keeps it current
            // afterwards.
            b.setUnderlyingNetworks(real?.let { arrayOf(it) })
            underlyingNetwork = real
            underlyingDesc = describeNetwork(real)
            hostLogI("tun egress network: $underlyingDesc")
            b.establish()
        } catch (e: Exception) {
            hostLogE("establish failed: ${e.message}")
            null
        }
    }

    /** What the current egress network can carry, for the v6 enable/disable decision. */
    private enum class V6Egress { HAS_V6, NO_V6, NO_NETWORK }

    /** HAS_V6 when the egress network has a global-unicast IPv6 address, NO_V6 when it has addresses
     *  but none of those, NO_NETWORK when there is no egress network or it has no addresses yet. */
    private fun probeV6Egress(cm: ConnectivityManager?): V6Egress {
        cm ?: return V6Egress.NO_NETWORK
        val active = egressNetwork(cm) ?: return V6Egress.NO_NETWORK
        val addrs = cm.getLinkProperties(active)?.linkAddresses.orEmpty()
        // A network with no link addresses yet is treated as not yet judgeable, not as v4-only.
        if (addrs.isEmpty()) return V6Egress.NO_NETWORK

        fun Inet6Address.isGlobalUnicastV6(): Boolean {
            val first = address[0].toInt() and 0xff
            // Kotlin's infix `and` binds tighter than `==`, so this reads (first and 0xe0) ==
            // 0x20, which keeps the top three bits 001. For example, 0x2a passes, while 0xfd (ULA
            // fd00::/8) and 0xfe (link-local fe80::/10) do not.
            return first and 0xe0 == 0x20 // 2000::/3 = global unicast
        }
        val hasV6 = addrs.any { (it.address as? Inet6Address)?.isGlobalUnicastV6() == true }
        return if (hasV6) V6Egress.HAS_V6 else V6Egress.NO_V6
    }

    /** A network the tun may egress through: internet-capable and not a VPN. */
    private fun egressNetworkUsable(nc: NetworkCapabilities?): Boolean =
        nc != null &&
            !nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
            nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)

    /** Rank a usable egress network (higher wins): validated counts 2, wifi/ethernet counts 1. */
    private fun egressScore(nc: NetworkCapabilities): Int {
        val transport = if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
        ) {
            1
        } else {
            0
        }
        val validated = if (nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) 2 else 0
        return transport + validated
    }

    /** The network the tun should egress through, or null when none exists. The active network wins
     *  when usable; otherwise the best-scored usable network (first one on a tie). */
    private fun egressNetwork(cm: ConnectivityManager): Network? {
        val active = cm.activeNetwork
        val activeCaps = active?.let { cm.getNetworkCapabilities(it) }
        // A usable active network is taken even if another network would score higher.
        if (egressNetworkUsable(activeCaps)) return active
        var best: Network? = null
        // Starting from Int.MIN_VALUE means the first usable network is always taken. Strict `>`
        // keeps the first network on a tie. Scores are: validated wifi/ethernet 3, validated
        // cellular 2, unvalidated wifi 1, unvalidated cellular 0.
        var bestScore = Int.MIN_VALUE
        for (n in cm.allNetworks) {
            val nc = cm.getNetworkCapabilities(n) ?: continue
            if (!egressNetworkUsable(nc)) continue
            val score = egressScore(nc)
            if (score > bestScore) {
                best = n
                bestScore = score
            }
        }
        return best
    }

    /** Called on every poll tick: handles a pending v6 trip first, then every [V6_PROBE_TICKS] ticks
     *  re-probes the egress network and rebuilds the tun when its v6 capability changed. Skipped
     *  while a connect job runs. */
    private fun maybeToggleV6() {
        // Without a session there is no tun to reshape.
        val s = session ?: return
        // While a connect, switch, re-provision or rebuild job runs, no rebuild starts. A pending
        // trip stays in v6TripPending and is handled on the first tick after the job ends.
        if (connectJob?.isActive == true) return
        val pend = v6TripPending
        if (pend > 0) {
            v6TripPending = 0
            tripV6(s, pend)
            return
        }
        // Probes run on every 30th poll tick, about every 30s at 1000 ms per tick. With
        // V6_ENABLE_STREAK 1, v6 comes back after one positive probe (about 30s). With
        // V6_DISABLE_STREAK 2, v6 is dropped after two v4-only probes in a row (about 60s).
        if (++v6Tick % V6_PROBE_TICKS != 0) return
        val cm = connectivity ?: getSystemService(ConnectivityManager::class.java)
        when (probeV6Egress(cm)) {
            V6Egress.HAS_V6 -> {
                // Resetting this lets the next no-network period log its hold again.
                v6HeldForNoNetwork = false
                // An active hold wins over the v6 egress evidence.
                if (v6Held()) {
                    v6Hits = 0
                    v6Misses = 0
                } else {
                    v6Hits++
                    v6Misses = 0
                    if (!tunHasV6 && v6Hits >= V6_ENABLE_STREAK) {
                        hostLogI("IPv6 egress returned — rebuilding the tun with v6")
                        rebuildTunForV6(s, enableV6 = true)
                    }
                }
            }

            V6Egress.NO_V6 -> {
                v6HeldForNoNetwork = false
                v6Misses++
                v6Hits = 0
                if (tunHasV6 && v6Misses >= V6_DISABLE_STREAK) {
                    hostLogI("IPv6 egress gone ($v6Misses checks on a network that still has v4) — rebuilding the tun without v6; apps fall back to v4")
                    rebuildTunForV6(s, enableV6 = false)
                }
            }

            V6Egress.NO_NETWORK -> {
                // Leave the tun as it is; log the hold once.
                if (!v6HeldForNoNetwork) {
                    v6HeldForNoNetwork = true
                    hostLogI("IPv6 watcher: no network to judge — holding the current tun shape")
                }
            }
        }
    }

    /** The core reported that direct v6 dials time out: hold v6 off for the current v6 addresses
     *  and rebuild the tun without v6. */
    private fun tripV6(s: Session, nets: Int) {
        // A trip against a tun that is already v4-only sets no hold and rebuilds nothing.
        if (!tunHasV6) return
        val fingerprint = publicV6Fingerprint()
        synchronized(V6Hold) {
            // Wall-clock time. With V6_TRIP_HOLD_MS at 3,600,000 ms, the hold lasts at most one
            // hour for the same address set.
            V6Hold.since = System.currentTimeMillis()
            V6Hold.addrs = fingerprint
        }
        v6Hits = 0
        v6Misses = 0
        hostLogW(
            "IPv6 direct dials timing out across $nets networks while IPv4 is fine — this " +
                "network's IPv6 is broken (v6: $fingerprint); rebuilding the tun without v6 until " +
                "those addresses change, at most ${V6_TRIP_HOLD_MS / 1000}s",
        )
        rebuildTunForV6(s, enableV6 = false)
    }

    /** The v6 hold set by [tripV6]: start time (0 = no hold) and the v6 addresses it applies to. */
    private object V6Hold {
        var since: Long = 0
        var addrs: String = ""
    }

    /** Whether the v6 hold is still active. It lifts when the network's v6 addresses change or
     *  after [V6_TRIP_HOLD_MS]. */
    private fun v6Held(): Boolean {
        // The snapshot is taken under the lock, but the fingerprint and clock checks run outside
        // it, so the lock is never held across ConnectivityManager calls.
        val (since, addrs) = synchronized(V6Hold) { V6Hold.since to V6Hold.addrs }
        if (since == 0L) return false
        val reason = when {
            publicV6Fingerprint() != addrs -> "the network's IPv6 addresses changed"
            System.currentTimeMillis() - since >= V6_TRIP_HOLD_MS ->
                "held for ${V6_TRIP_HOLD_MS / 1000}s"
            else -> return true
        }
        synchronized(V6Hold) {
            V6Hold.since = 0
            V6Hold.addrs = ""
        }
        hostLogI("IPv6 hold lifted: $reason — v6 may come back")
        return false
    }

    /** The egress network's global-unicast IPv6 addresses, sorted and comma-joined; empty when there
     *  is no egress network. */
    private fun publicV6Fingerprint(): String {
        val cm = connectivity ?: getSystemService(ConnectivityManager::class.java)
        cm ?: return ""
        val net = egressNetwork(cm) ?: return ""
        val addrs = cm.getLinkProperties(net)?.linkAddresses.orEmpty()
            .map { it.address }
            .filterIsInstance<Inet6Address>()
            .filter { (it.address[0].toInt() and 0xff) and 0xe0 == 0x20 }
            .mapNotNull { it.hostAddress }
            .sorted()
        return addrs.joinToString(",")
    }

    private fun rebuildTunForV6(s: Session, enableV6: Boolean) {
        // This reuses the connectJob slot, so maybeToggleV6, reprovisionNatively, freshStart and
        // the poll loop all see a handover in flight. None of them touches tunFdInt until it
        // finishes.
        connectJob = scope.launch { // same slot as the connect jobs: serializes every tun-fd handover
            val oldFd = tunFdInt
            var adopted = false
            try {
                // The core must release the old fd before a second tun is established. Otherwise
                // both would be live at once.
                s.disconnect() // stop the data plane on the old tun before establishing the new one
                val fd = buildTun(enableV6) ?: run {
                    hostLogW("v6 rebuild: establish failed — keeping the existing tun")
                    // The old descriptor is still open here because nothing has closed it yet, so
                    // the core is reattached to the same tun after the disconnect above.
                    s.connectWithFd(oldFd.toLong(), currentNodeId, currentRegion)
                    return@launch
                }
                tunFd = fd
                tunFdInt = fd.detachFd()
                tunHasV6 = enableV6
                Mobile.setV6Captured(enableV6)
                adopted = true
                s.connectWithFd(tunFdInt.toLong(), currentNodeId, currentRegion)
                hostLogI("v6 rebuild: tun re-established with v6=$enableV6")
            } catch (e: Exception) {
                hostLogW("v6 rebuild failed: ${e.message}")
            } finally {
                // When no new tun was adopted, tunHasV6 is unchanged, so this puts the core's
                // capture flag back to the shape of the tun that is still in use.
                if (!adopted) Mobile.setV6Captured(tunHasV6)
                // adopted is set before connectWithFd, so the old fd is closed even when the
                // connect on the new tun throws. It is never closed while the core may still be
                // bound to it.
                if (adopted && oldFd >= 0) {
                    runCatching { ParcelFileDescriptor.adoptFd(oldFd).close() } // close the old fd only once a new tun took over
                }
            }
        }
    }

    /** Switch exit node on the live tunnel: disconnect, provision fresh and reconnect on the same tun. */
    private fun switchNode(s: Session, nodeId: String) {
        connectJob?.cancel()
        resetReprovision() // a deliberate node switch is a fresh attempt
        VpnStateBus.update("connecting", phase = "authorizing")
        updateNotification("connecting")
        connectJob = scope.launch {
            try {
                currentNodeId = nodeId.ifEmpty { defaultNodeFor() }
                s.disconnect()
                provision(s)
                s.connectWithFd(tunFdInt.toLong(), currentNodeId, currentRegion)
            } catch (e: NeedLoginException) {
                failNeedLogin("需要重新登录：${e.message}")
            } catch (e: Exception) {
                hostLogW("switch node failed: ${e.message}")
                // A refused node latches [nodeRefused] but keeps the current tunnel.
                if (isRefusedForGood(e)) {
                    nodeRefused = true
                    hostLogW("switch node refused for good — staying on the current node, not self-healing into a teardown")
                }
                VpnStateBus.update("error", message = e.message ?: "switch failed")
            }
        }
    }

    /** The account's default node for the device's node set. */
    private suspend fun defaultNodeFor(): String =
        AccountManager.defaultNode(webStore(), PathSignals.nodeSet(this))

    /** Provision the engine: with the access token when one is set, otherwise with the helper
     *  material (exchanged fresh when none is cached). */
    private suspend fun provision(s: Session) {
        if (accessToken.isNotEmpty()) {
            s.provisionWithAccessToken(accessToken)
        } else {
            val m = material ?: AccountManager.exchangeHelper(webStore())
            s.provision(m.helperToken, m.helperRefreshToken, m.expiresIn, m.refreshExpiresIn)
        }
    }

    private fun startStatePolling(s: Session) {
        pollJob?.cancel()
        pollJob = scope.launch {
            var lastState = ""
            while (isActive) {
                // A failing state() read counts as "error", so it also feeds the re-provision
                // trigger below.
                val state = runCatching { s.state() }.getOrDefault("error")
                // A `disconnected` read while a connect job runs is not reported.
                if (state == "disconnected" && connectJob?.isActive == true) {
                    delay(POLL_INTERVAL_MS)
                    continue
                }
                val activeNodeId = runCatching { s.activeNodeID() }.getOrDefault("")
                // When the engine has failed over on its own, its active node becomes
                // currentNodeId for later reconnects. While a job runs, the job owns
                // currentNodeId.
                if (state == "connected" && activeNodeId.isNotEmpty() && connectJob?.isActive != true) {
                    currentNodeId = activeNodeId
                }
                maybeToggleV6()
                val phase = runCatching { s.phase() }.getOrDefault("")
                val retryAttempt = runCatching { s.retryAttempt() }.getOrDefault(0L).toInt()
                val retryStartedAtMs = runCatching { s.retryStartedAtMs() }.getOrDefault(0L)
                val retryNextAtMs = runCatching { s.retryNextAtMs() }.getOrDefault(0L)
                val directBlocked = runCatching { s.directBlocked() }.getOrDefault("")
                val directBlockedAtMs = runCatching { s.directBlockedAtMs() }.getOrDefault(0L)
                VpnStateBus.update(state, phase, activeNodeId = activeNodeId, retryAttempt = retryAttempt, retryStartedAt = retryStartedAtMs, retryNextAt = retryNextAtMs, directBlocked = directBlocked, directBlockedAt = directBlockedAtMs)
                if (state != lastState) {
                    updateNotification(state)
                    lastState = state
                }
                if (state == "connected") {
                    // The tunnel is up — clear the recovery backoff.
                    resetReprovision()
                } else if (state == "error") {
                    // Re-provision right away when headless, otherwise after the error has lasted the grace period.
                    val now = System.currentTimeMillis()
                    // errorSince marks the first error tick. For a user-started tunnel first seen
                    // in error at t, recovery may begin at t + 10,000 ms. A headless tunnel may
                    // begin at once.
                    if (errorSince == 0L) errorSince = now
                    val trigger = headlessStart || now - errorSince >= FOREGROUND_REPROVISION_GRACE_MS
                    if (trigger && !loginRequired && !nodeRefused && connectJob?.isActive != true) {
                        // When the schedule yields no attempt for now (the backoff has not
                        // elapsed), nothing is launched and the next tick asks again.
                        reprovision.begin(now)?.let { reprovisionNatively(s, it) }
                    }
                }
                delay(POLL_INTERVAL_MS)
            }
        }
    }

    /** Recovery for an established tunnel in error: exchange fresh helper material, provision and
     *  reconnect on the current tun. A login failure latches [loginRequired], a refused node latches
     *  [nodeRefused]; other failures are rescheduled by [reprovision]. */
    private fun reprovisionNatively(s: Session, attempt: ReprovisionSchedule.Attempt) {
        if (connectJob?.isActive == true) return // a provision/switch is already in flight
        connectJob = scope.launch {
            try {
                val m = AccountManager.exchangeHelper(webStore())
                // A cancel that arrives during the helper exchange (a switch or a stopTunnel)
                // stops the job here, before it replaces material and accessToken.
                ensureActive()
                material = m
                accessToken = ""
                s.provision(m.helperToken, m.helperRefreshToken, m.expiresIn, m.refreshExpiresIn)
                ensureActive()
                s.connectWithFd(tunFdInt.toLong(), currentNodeId, currentRegion)
            } catch (e: NeedLoginException) {
                // A NeedLoginException seen after cancellation does not latch loginRequired.
                if (!isActive) return@launch // cancelled, not a real account failure
                loginRequired = true
                failNeedLogin("需要重新登录：${e.message}")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (!isActive) return@launch // cancelled, not a failed re-provision
                if (isRefusedForGood(e)) {
                    nodeRefused = true
                    failRefused("connect failed: ${e.message}")
                    return@launch
                }
                val backendBusy = RetryPacing.isBackendBusy(e)
                // A null result means no further attempt is scheduled, so nothing is logged.
                val nextDelayMs = reprovision.failed(attempt, System.currentTimeMillis(), backendBusy)
                if (nextDelayMs != null) hostLogW("native reprovision failed: ${e.message}; next attempt in ${nextDelayMs}ms${if (backendBusy) " (backend busy)" else ""}")
            }
        }
    }

    /** Clear the recovery latches, the re-provision backoff and the error timer. */
    private fun resetReprovision() {
        loginRequired = false
        nodeRefused = false
        reprovision.reset()
        errorSince = 0L
    }

    private fun registerNetworkCallback() {
        val cm = getSystemService(ConnectivityManager::class.java) ?: return
        connectivity = cm
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                updateUnderlyingNetwork()
                signalNetworkChanged()
            }

            override fun onLost(network: Network) {
                if (network == underlyingNetwork) hostLogI("egress network lost: $underlyingDesc")
                updateUnderlyingNetwork() // follow to the next best network, or none
            }

            override fun onCapabilitiesChanged(n: Network, c: NetworkCapabilities) {
                updateUnderlyingNetwork()
                // Only a validated network signals the engine. Capability changes on an
                // unvalidated network update the underlying network alone.
                if (c.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) signalNetworkChanged()
            }
        }
        networkCallback = cb
        val req = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        runCatching { cm.registerNetworkCallback(req, cb) }
    }

    /** Recompute the egress network and call [setUnderlyingNetworks] only when it changed. */
    private fun updateUnderlyingNetwork() {
        val cm = connectivity ?: return
        val next = egressNetwork(cm)
        // Network equality avoids redundant setUnderlyingNetworks calls and log lines on every
        // callback.
        if (next == underlyingNetwork) return
        val previous = underlyingNetwork
        val previousDesc = underlyingDesc
        underlyingNetwork = next
        underlyingDesc = describeNetwork(next)
        runCatching { setUnderlyingNetworks(next?.let { arrayOf(it) }) }
            .onSuccess { hostLogI("underlying network → $underlyingDesc (was $previousDesc)") }
            .onFailure { hostLogW("underlying network → $underlyingDesc (was $previousDesc), but setUnderlyingNetworks failed: ${it.message}") }
        // A switch from one egress network to another is reported to the engine; none→some is not.
        if (previous != null && next != null) session?.egressChanged()
    }

    /** Human-readable network descriptor for the diagnostic lines. */
    private fun describeNetwork(n: Network?): String {
        n ?: return "none"
        val nc = runCatching {
            (connectivity ?: getSystemService(ConnectivityManager::class.java))?.getNetworkCapabilities(n)
        }.getOrNull() ?: return "$n transport=?"
        val transport = when {
            nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "other"
        }
        val validated = nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        val metered = !nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        return "$n transport=$transport validated=$validated metered=$metered"
    }

    /** Forward doze, screen-off and user-present/screen-on events to the engine. */
    private fun registerWakeReceiver() {
        // The receiver is registered once per tunnel. stopTunnel unregisters it and clears
        // wakeReceiver.
        if (wakeReceiver != null) return
        val r = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) {
                val action = intent?.action ?: return
                if (action == PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED) {
                    // The doze broadcast carries no state, so the current idle mode is read from
                    // PowerManager.
                    val idle = getSystemService(PowerManager::class.java)?.isDeviceIdleMode == true
                    if (idle) {
                        hostLogI("entering doze → host suspending")
                        session?.hostSuspending()
                    } else {
                        hostLogI("leaving doze → host resumed")
                        session?.hostResumed()
                    }
                    return
                }
                if (action == Intent.ACTION_SCREEN_OFF) {
                    session?.setUserActive(false)
                    return
                }
                // Only ACTION_USER_PRESENT and ACTION_SCREEN_ON reach this point.
                hostLogI("user present ($action) → asking the core to re-evaluate now")
                session?.userPresent()
            }
        }
        val f = IntentFilter().apply {
            addAction(Intent.ACTION_USER_PRESENT)
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED)
        }
        runCatching {
            ContextCompat.registerReceiver(this, r, f, ContextCompat.RECEIVER_NOT_EXPORTED)
            // wakeReceiver is set only after a successful registration, so stopTunnel never
            // unregisters a receiver that was never registered.
            wakeReceiver = r
        }.onFailure { hostLogW("wake receiver unavailable (no wake recovery): ${it.message}") }
    }

    private fun signalNetworkChanged() {
        session?.networkChanged()
    }

    override fun onRevoke() {
        hostLogI("onRevoke: the system took the VPN away — checking whether another VPN took over")
        // Stop all our work first, report the revoke, then check for a takeover.
        pollJob?.cancel(); pollJob = null
        connectJob?.cancel(); connectJob = null
        VpnStateBus.update("disconnected", message = VpnConflict.REVOKED)
        val cm = connectivity ?: getSystemService(ConnectivityManager::class.java)
        scope.launch {
            // handleRevoke waits for a takeover VPN to become the default, reports it as a
            // conflict, and stops the tunnel either way.
            handleRevoke(cm)
        }
    }

    // ---- running marker: telling a reboot, an update and a kill apart ---------------------------

    /** Write the running marker for this process. A marker still on disk (left by a previous
     *  process that ended without [stopTunnel]) is explained first. */
    private fun noteTunnelStarted() {
        val f = File(filesDir, RUNNING_MARKER_FILE)
        val myPid = Process.myPid()
        val boot = bootEpochMs()
        val bootCount = bootCount()
        // Written as vc= into the marker. explainStaleMarker compares it with the previous
        // marker's vc to tell an app update from a kill.
        val vc = BuildConfig.VERSION_CODE
        runCatching {
            val prevText = if (f.exists()) f.readText().trim() else ""
            // The previous marker is explained before this start overwrites it. Once written, the
            // old content is gone.
            if (prevText.isNotEmpty()) explainStaleMarker(prevText, myPid, boot, bootCount, vc)
            f.writeText(buildString {
                append("pid=").append(myPid)
                append(" started=").append(utcNowIso())
                append(" trigger=").append(startTrigger)
                append(" alwaysOn=").append(startAlwaysOn)
                append(" lockdown=").append(startLockdown)
                append(" boot=").append(boot)
                append(" bootCount=").append(bootCount ?: "?")
                append(" vc=").append(vc)
            })
        }
    }

    /** Log why a previous tunnel's marker is still there: a reboot, an app update (different
     *  versionCode), or otherwise a killed process. A marker of this same pid is ignored. */
    private fun explainStaleMarker(prevText: String, myPid: Int, boot: Long, bootCount: Int?, vc: Int) {
        val prev = markerFields(prevText)
        val prevPid = prev["pid"]?.toIntOrNull()
        val prevBootCount = prev["bootCount"]?.toIntOrNull()
        val prevBoot = prev["boot"]?.toLongOrNull()
        // A boot count is preferred when both markers have one. Otherwise the boot epochs are
        // compared with a 5,000 ms tolerance. For example, epochs 1,000 ms apart count as the same
        // boot, and 6,000 ms apart count as a reboot.
        val rebooted = if (bootCount != null && prevBootCount != null) bootCount != prevBootCount
            else prevBoot != null && abs(prevBoot - boot) > BOOT_EPOCH_TOLERANCE_MS
        if (rebooted) {
            hostLogW("previous tunnel ($prevText) was still running when the phone rebooted or powered off — the reboot ended it, not a kill")
            return
        }
        val prevVc = prev["vc"]?.toIntOrNull()
        // The reboot check runs before this pid comparison because pids repeat across boots. An
        // equal pid after a reboot must still count as a reboot.
        if (prevPid != null && prevPid == myPid) return
        if (prevVc != null && prevVc != vc) {
            hostLogI("previous tunnel ($prevText) ended with an app update (versionCode $prevVc → $vc) — the update replaced the process, not a kill")
            return
        }
        hostLogE("previous tunnel ($prevText) ended without stopTunnel — its process was killed (system memory/background limits, or a crash)")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) prevPid?.let { logExitReason(it) }
        else hostLogI("previous tunnel's exit reason: not recorded before Android 11")
    }

    /** Log the system's record of why the process with [pid] ended (API 30+). */
    @androidx.annotation.RequiresApi(Build.VERSION_CODES.R)
    private fun logExitReason(pid: Int) {
        runCatching {
            val am = getSystemService(ActivityManager::class.java) ?: return
            // This asks for at most one record, the one for this pid.
            val info = am.getHistoricalProcessExitReasons(packageName, pid, 1).firstOrNull()
            if (info == null) {
                hostLogI("previous tunnel's exit reason: the system kept no record for pid=$pid")
                return
            }
            val reason = exitReasonName(info.reason)
            val rank = importanceName(info.importance)
            val at = utcIso(info.timestamp)
            val process = ownName(info.processName)
            val description = info.description?.let { ownName(it) } ?: "-"
            hostLogW("previous tunnel's exit reason (pid=$pid): reason=$reason status=${info.status} importance=${info.importance}($rank) pss=${info.pss}KB rss=${info.rss}KB at=$at process=$process description=$description")
        }.onFailure { hostLogW("previous tunnel's exit reason: unavailable (${it.message})") }
    }

    /** Replace our package name in [text] with a neutral token. */
    private fun ownName(text: String): String =
        text.replace("$packageName:", ":").replace(packageName, "our-app")

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Log each level once in a row.
        if (level == lastTrimLevel) return
        lastTrimLevel = level

        hostLogW("onTrimMemory level=$level (${trimLevelName(level)}) pid=${Process.myPid()}")
        // From RUNNING_CRITICAL up, flush the diag buffer to disk.
        if (level >= TRIM_MEMORY_RUNNING_CRITICAL) runCatching { Mobile.flushDiag() }
    }

    override fun onLowMemory() {
        super.onLowMemory()
        hostLogW("onLowMemory pid=${Process.myPid()}")
        runCatching { Mobile.flushDiag() }
    }

    /** `Settings.Global.boot_count`, or null when unavailable. */
    private fun bootCount(): Int? =
        runCatching { Settings.Global.getInt(contentResolver, Settings.Global.BOOT_COUNT) }.getOrNull()

    override fun onDestroy() {
        // The device-change receiver lives for the whole service, unlike the wake receiver, which
        // stopTunnel handles.
        deviceChangeReceiver?.let { runCatching { unregisterReceiver(it) } }
        deviceChangeReceiver = null
        VpnStateBus.update("disconnected")
        stopTunnel()
        super.onDestroy()
    }

    /**
     * Tear the tunnel down.
     *  * [kill]=true: the engine session and the tun fd are left alone, and the process is killed
     *    at the end.
     *  * [kill]=false: shut the engine session down, close the tun fd, and keep the process alive.
     */
    internal fun stopTunnel(kill: Boolean = true) {
        hostLogI("stopTunnel(kill=$kill) pid=${Process.myPid()}")
        // A normal teardown: remove the running marker so the next start doesn't report a kill.
        runCatching { File(filesDir, RUNNING_MARKER_FILE).delete() }
        pollJob?.cancel(); pollJob = null
        connectJob?.cancel(); connectJob = null
        networkCallback?.let { cb -> runCatching { connectivity?.unregisterNetworkCallback(cb) } }
        networkCallback = null
        wakeReceiver?.let { runCatching { unregisterReceiver(it) } }
        wakeReceiver = null
        // The status is persisted and broadcast directly, without waiting for the collector
        // coroutine, which may not run again before the kill.
        broadcastState(VpnStateBus.status.value)
        if (!kill) {
            runCatching { session?.shutdown() }
            session = null
            // Clearing the core's callbacks keeps it from calling protect or the v6 trip hook on
            // this torn-down instance.
            Mobile.setProtect(null)
            Mobile.setV6TripCallback(null)
            Mobile.setV6Captured(false)
            tunFd = null
            // The detached fd is closed through adoptFd, then set to -1 so a second stopTunnel
            // cannot close a descriptor number that has been reused.
            runCatching { if (tunFdInt >= 0) ParcelFileDescriptor.adoptFd(tunFdInt).close() }
            tunFdInt = -1
        }
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        stopSelf()
        runCatching { Mobile.flushDiag() }
        // flushDiag runs before this kill so buffered diag output reaches disk. With kill = true,
        // the session and the tun fd are released only by the process ending.
        if (kill) Process.killProcess(Process.myPid())
    }

    /** Report a default-route conflict instead of [message] when another app's VPN carries our traffic. */
    private fun conflictOr(message: String): String {
        val cm = connectivity ?: getSystemService(ConnectivityManager::class.java)
        return if (VpnConflict.foreignVpnCarriesUs(cm)) {
            hostLogW("$message — and another app's VPN carries our traffic; reporting the conflict")
            VpnConflict.MESSAGE
        } else {
            message
        }
    }

    private fun fail(message: String) {
        hostLogE(message)
        VpnStateBus.update("error", message = message)
        stopTunnel()
    }

    /** Login failure: report the error and stop the tunnel without killing the process. */
    private fun failNeedLogin(message: String) {
        hostLogE(message)
        VpnStateBus.update("error", message = message)
        stopTunnel(kill = false)
    }

    /** The selected node was refused for good: report the error and stop the tunnel without
     *  killing the process. */
    private fun failRefused(message: String) {
        hostLogE(message)
        VpnStateBus.update("error", message = message)
        stopTunnel(kill = false)
    }

    private fun isNodeTierForbidden(e: Throwable): Boolean =
        e.message?.contains(NODE_TIER_FORBIDDEN_MARKER) == true

    /** A node refusal that retrying won't change: tier forbidden or node not found. */
    private fun isRefusedForGood(e: Throwable): Boolean =
        isNodeTierForbidden(e) || e.message?.contains(NODE_NOT_FOUND_MARKER) == true

    private fun goForeground(state: String) {
        val notification = Notifications.build(this, state)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // From API 34 a foreground-service type must be passed to startForeground.
            ServiceCompat.startForeground(this, Notifications.NOTIF_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED)
        } else {
            ServiceCompat.startForeground(this, Notifications.NOTIF_ID, notification, 0)
        }
    }

    private fun updateNotification(state: String) {
        if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) return
        // The same id as startForeground, so this replaces the foreground notification
        // instead of adding a second one.
        NotificationManagerCompat.from(this).notify(Notifications.NOTIF_ID, Notifications.build(this, state))
    }

    internal fun broadcastState(status: VpnStatus) {
        // Persist first, then broadcast to our own package; each step is best-effort.
        runCatching { VpnStatePersist.write(this, status) }
        // setPackage keeps the status broadcast inside this app.
        runCatching { sendBroadcast(status.toIntent().setPackage(packageName)) }
    }

    private fun configurePendingIntent(): PendingIntent =
        PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    companion object {
        private const val TAG = "CalrinoVpn"
        const val ACTION_CONNECT = "app.calrino.android.action.CONNECT"
        const val ACTION_DISCONNECT = "app.calrino.android.action.DISCONNECT"
        const val ACTION_SET_CANDIDATES = "app.calrino.android.action.SET_CANDIDATES"
        private const val EXTRA_LIVE_CANDIDATES = "candidates"
        private const val VPN_SESSION_NAME = "Calrino"
        private const val MTU = 1400
        private const val TUN_ADDRESS = "10.255.0.2"
        private const val TUN_PREFIX = 30
        // IPv6 ULA address of the tun.
        private const val TUN_ADDRESS6 = "fd00::2"
        private const val TUN_PREFIX6 = 128
        private const val DNS_SERVER = "192.0.2.1"
        private const val POLL_INTERVAL_MS = 1000L
        // Headless connect retry: the base wait doubles from 2s up to 30s.
        private const val HEADLESS_FRESH_RETRY_MIN_MS = 2_000L
        private const val HEADLESS_FRESH_RETRY_MAX_MS = 30_000L
        private const val REPROVISION_MIN_BACKOFF_MS = 5_000L
        private const val REPROVISION_MAX_BACKOFF_MS = 60_000L
        /** How long an error must last before a user-started tunnel re-provisions itself. */
        private const val FOREGROUND_REPROVISION_GRACE_MS = 10_000L
        /** Message marker of a node-tier refusal. */
        private const val NODE_TIER_FORBIDDEN_MARKER = "PERMISSION_NODE_TIER_FORBIDDEN"
        private const val BOOT_EPOCH_TOLERANCE_MS = 5_000L
        /** Message marker of a deleted/unknown node. */
        private const val NODE_NOT_FOUND_MARKER = "NODE_NOT_FOUND"
        /** Wait after a revoke before checking whether another VPN took over. */
        internal const val REVOKE_TAKEOVER_WAIT_MS = 3_000L
        /** v6 probes needed to rebuild with v6, and without it. */
        private const val V6_ENABLE_STREAK = 1
        private const val V6_DISABLE_STREAK = 2
        /** v6 probe cadence, in poll ticks. */
        private const val V6_PROBE_TICKS = 30
        /** Longest time a v6 trip holds v6 off for the same addresses. */
        private const val V6_TRIP_HOLD_MS = 3_600_000L
        const val DIAG_LOG_FILE = "diag.log"
        const val RUNNING_MARKER_FILE = "vpn-running"

        /** The diag files are wired once per process. */
        @Volatile private var diagWired = false

        fun connect(context: Context, request: ConnectRequest) {
            val intent = Intent(context, CalrinoVpnService::class.java).setAction(ACTION_CONNECT)
            // This matches goForeground in freshStart, which makes the service foreground right
            // away.
            ContextCompat.startForegroundService(context, request.toIntent(intent))
        }

        fun disconnect(context: Context) {
            context.startService(Intent(context, CalrinoVpnService::class.java).setAction(ACTION_DISCONNECT))
        }

        fun setCandidates(context: Context, candidates: String) {
            context.startService(
                Intent(context, CalrinoVpnService::class.java)
                    .setAction(ACTION_SET_CANDIDATES)
                    .putExtra(EXTRA_LIVE_CANDIDATES, candidates),
            )
        }
    }

    // The tun fd detached from [tunFd] and handed to the core; -1 when there is none.
    private var tunFdInt = -1

    private var deviceChangeReceiver: BroadcastReceiver? = null
    private var wakeReceiver: BroadcastReceiver? = null

    /** Last trim level logged in this process, so a repeated level is logged once. */
    private var lastTrimLevel = -1
}
