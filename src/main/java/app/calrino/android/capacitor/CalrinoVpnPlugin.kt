package app.calrino.android.capacitor

import android.app.Activity
import android.app.ActivityManager
import android.app.usage.UsageStatsManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import android.os.UserManager
import android.provider.Settings
import android.util.Log

import androidx.activity.result.ActivityResult
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.pm.PackageInfoCompat

import app.calrino.android.auth.WebSessionStore
import app.calrino.android.net.HelperMaterial
import app.calrino.android.net.PathSignals
import app.calrino.android.util.utcNowIso
import app.calrino.android.vpn.CalrinoVpnService
import app.calrino.android.vpn.ConnectRequest
import app.calrino.android.vpn.VpnConflict
import app.calrino.android.vpn.VpnStatePersist
import app.calrino.android.vpn.VpnStatus

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin

import java.io.File
import java.util.TimeZone

import mobile.Mobile

import org.json.JSONArray
import org.json.JSONObject

private const val CONFLICT_SETTLE_MS = 3000L
private const val CONSENT_BLOCKED = "VPN_CONSENT_BLOCKED: VPN consent denied by the system without a dialog"
private const val CONSENT_DENIED = "VPN_CONSENT_DENIED: VPN consent denied"
private const val CONSENT_NO_DIALOG_MS = 600L
/**
 * Same key WebSessionStore reads the shared session from.
 */
private const val SESSION_KEY = "calrino.session"
private const val STALE_SNAPSHOT_MS = 5000L
private const val TAG = "CalrinoVpn"

// Logs to logcat and, best effort, to the native core's host log.
private fun appLog(msg: String) {
    Log.i(TAG, "app: $msg")
    // A failing native log call is swallowed. The logcat line above is always written first.
    runCatching { Mobile.hostLog("app: $msg") }
}

/**
 * JavaScript~VPN bridge. It has three jobs:
 *
 * 1. Hold the connection material handed over by the WebView — either an
 *    `accessToken` or helper material (`helperToken` + `helperRefreshToken`) —
 *    and pass it to the VPN service when a tunnel is started.
 * 2. Drive `VpnService.prepare()` and start the tunnel service.
 * 3. Relay the service's connection phase to the WebView: the service
 *    broadcasts its status, and the plugin re-emits it as a `stateChanged`
 *    event. `getState()` returns the persisted state so the VPN status
 *    survives reopening the app instead of resetting to `disconnected`.
 */
@CapacitorPlugin(name = "CalrinoVpn")
class CalrinoVpnPlugin : Plugin() {

    private var accessToken: String = ""
    private var material: HelperMaterial? = null
    /** Last known status, updated from service broadcasts and state reads. */
    private var lastStatus: VpnStatus = VpnStatus()
    private var stateReceiver: BroadcastReceiver? = null
    // Holds references the plugin registers (SharedPreferences listener / tz
    // receiver / network callback) so they can be detached on destroy.
    private var smartRoutingListener: SharedPreferences.OnSharedPreferenceChangeListener? = null
    private var deviceChangeReceiver: BroadcastReceiver? = null
    private var defaultNetworkCallback: ConnectivityManager.NetworkCallback? = null
    /** Elapsed-realtime moment the system VPN consent dialog was requested. */
    private var consentAskedAt: Long = 0L

    override fun load() {
        // A failure in the Go log setup is swallowed so that path signals and the state receiver
        // are still set up.
        runCatching {
            // Host log bridge — Go's log lines flow back to logcat and the diag file.
            Mobile.setDiagFile(File(context.filesDir, CalrinoVpnService.DIAG_LOG_FILE).absolutePath)
            Mobile.setBridgeLog { line ->
                // forwarded Go bridge process log, distinct from hostLog's "app:" lines.
                Log.i(TAG, "bridge-proc: $line")
                Mobile.hostLog("app: bridge $line")
            }
        }
        // Compute this device's path signals and push them to the Go host.
        sendPathSignals()
        // recompute signals when an observable input changes: Smart-Routing
        // pref, device changes and the default network.
        watchPathInputs()
        // reflect the SERVICE's real connection phase in the WebView: the service broadcasts its status.
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val status = VpnStatus.fromIntent(intent)
                lastStatus = status
                notifyListeners("stateChanged", status.toJS())
            }
        }
        stateReceiver = receiver
        // RECEIVER_NOT_EXPORTED limits delivery to this app's own broadcasts. ContextCompat
        // applies the flag only where the platform supports it.
        ContextCompat.registerReceiver(
            context,
            receiver,
            IntentFilter(VpnStatus.ACTION_STATE),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        // Seed from the PERSISTED state rather than assuming disconnected, so a reopened app shows the last
        // known VPN status.
        lastStatus = currentStatus()

        // Lifecycle marker: process id and VPN state at plugin load.
        appLog("[lifecycle] load pid=${android.os.Process.myPid()} vpn=${lastStatus.state}")
    }

    /**
     * The persisted connection state, checked against reality. A transient connecting/connected/reconnecting
     * whose service is gone must not read as live, nor a connected/reconnecting whose own TUN is down.
     */
    private fun currentStatus(): VpnStatus {
        val persisted = VpnStatePersist.read(context)
        // Branch order matters. A transient state with no running service is caught first. A
        // connected/reconnecting state with a running service but a down TUN is caught second.
        // Only then may a settled state be upgraded to connected.
        return when {
            // A transient state whose service is no longer running means nothing protects the device.
            (persisted.state == "connecting" || persisted.state == "reconnecting" ||
                persisted.state == "connected") &&
                !vpnServiceRunning() -> VpnStatus(state = "disconnected")
            // also fall back when the own TUN link is actually gone.
            (persisted.state == "connected" || persisted.state == "reconnecting") &&
                !vpnTransportActive() -> VpnStatus(state = "disconnected")
            // Any other state, persisted at least 5 s ago, while the service runs with its TUN up
            // reads as connected.
            persisted.state != "connected" && persisted.state != "reconnecting" &&
                persisted.state != "connecting" &&
                VpnStatePersist.ageMs(context) >= STALE_SNAPSHOT_MS &&
                vpnServiceRunning() && vpnTransportActive() ->
                VpnStatus(state = "connected", connectedSince = persisted.connectedSince)
            else -> persisted
        }
    }

    /** Whether the foreground service is currently running (this plugin is in-process). */
    @Suppress("DEPRECATION")
    private fun vpnServiceRunning(): Boolean {
        val am = context.getSystemService(ActivityManager::class.java) ?: return false
        return runCatching {
            // Int.MAX_VALUE means no cap on the list. The deprecated call still returns the
            // caller's own services, which is all that is matched here. Any failure reads as not
            // running.
            am.getRunningServices(Int.MAX_VALUE).any {
                it.service.className == CalrinoVpnService::class.java.name
            }
        }.getOrDefault(false)
    }

    /** true while this app's TUN interface is up (shared predicate: VpnConflict.ownTunUp). */
    private fun vpnTransportActive(): Boolean = VpnConflict.ownTunUp(
        context.getSystemService(ConnectivityManager::class.java),
    )

    /** Compute this device's path signals and push them to the Go host. */
    private fun sendPathSignals() {
        PathSignals.send(context)?.let { appLog(it) }
    }

    /**
     * Register listeners so path signals refresh when an observable input changes:
     *  - Smart-Routing pref change (SharedPreferences listener),
     *  - device changes such as the timezone (runtime-registered receiver),
     *  - default network changes (re-probe in the Go host).
     */
    private fun watchPathInputs() {
        // The same "CapacitorStorage" file name is used for unregistering in destroy and in
        // reloadPrefs.
        val prefs: SharedPreferences = context.getSharedPreferences(PathSignals.CAP_STORAGE, Context.MODE_PRIVATE)
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            // Only Smart-Routing changes the path signal — recompute then (not on every pref write).
            if (key == PathSignals.KEY_SMART_ROUTING) sendPathSignals()
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        smartRoutingListener = listener

        val receiver = PathSignals.deviceChangeReceiver(::appLog)
        runCatching {
            ContextCompat.registerReceiver(
                context,
                receiver,
                PathSignals.deviceChangeFilter(),
                ContextCompat.RECEIVER_NOT_EXPORTED,
            )
            // Stored only after registration succeeds, so destroy never unregisters a receiver
            // that was not registered.
            deviceChangeReceiver = receiver
        }.onFailure { e ->
            appLog("timezone receiver unavailable (path signals refresh on resume only): ${e.message}")
        }

        // Tell the Go host on a real default-network change (e.g. wifi<->cellular).
        // The FIRST onAvailable (callback registration) is not a change — only subsequent ones signal.
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return
        val cb = object : ConnectivityManager.NetworkCallback() {
            private var seen = false
            private var current: Network? = null
            override fun onAvailable(network: Network) {
                // The first onAvailable only records the network, because registration itself
                // delivers one. After that, a different network counts as a change. After onLost
                // clears current, any next network differs from null, so it signals again.
                // Example: wifi (first, silent), then cellular (signal), then cellular lost
                // (signal), then wifi (signal).
                val changed = seen && network != current
                seen = true
                current = network
                // Signal only on a subsequent switch, not on the very first registration.
                if (changed) runCatching { Mobile.networkChanged() }
            }
            override fun onLost(network: Network) {
                // A loss reported for a network other than the tracked default is ignored. Only
                // losing the current default signals the Go host.
                if (network == current) {
                    current = null
                    runCatching { Mobile.networkChanged() }
                }
            }
        }
        runCatching {
            cm.registerDefaultNetworkCallback(cb)
            // Same rule as the device receiver: kept only when registration succeeded.
            defaultNetworkCallback = cb
        }.onFailure { e ->
            appLog("default network callback unavailable (no path re-probe on network change): ${e.message}")
        }
    }

    override fun handleOnDestroy() {
        appLog("[lifecycle] destroy")
        // Explicit detach of everything load() registered.
        stateReceiver?.let { runCatching { context.unregisterReceiver(it) } }
        stateReceiver = null
        smartRoutingListener?.let {
            context.getSharedPreferences(PathSignals.CAP_STORAGE, Context.MODE_PRIVATE)
                .unregisterOnSharedPreferenceChangeListener(it)
        }
        smartRoutingListener = null
        deviceChangeReceiver?.let { runCatching { context.unregisterReceiver(it) } }
        deviceChangeReceiver = null
        defaultNetworkCallback?.let { cb ->
            runCatching { context.getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(cb) }
        }
        defaultNetworkCallback = null
        // Super is called only after every listener is detached.
        super.handleOnDestroy()
    }

    /**
     * Collect the crash/diagnostic log, prefixed with a device snapshot line.
     */
    @PluginMethod
    fun diagLog(call: PluginCall) {
        Thread {
            val files = context.filesDir
            val log = runCatching {
                Mobile.collectDiagLog(
                    File(files, "gocrash.log").absolutePath,
                    File(files, CalrinoVpnService.DIAG_LOG_FILE).absolutePath,
                )
            }.getOrElse { e ->
                call.reject("diagLog: ${e.message}")
                // Leaves the thread after rejecting, so the call is not also resolved.
                return@Thread
            }
            // Device state alongside the crash/health log for triage.
            call.resolve(JSObject().put("log", "${diagDeviceLine()}\n$log"))
        }.start()
    }

    /**
     * One-line device/app/posture snapshot for stuck-VPN triage: model, OS, battery-optimization,
     * power-save, background restriction, app standby bucket, data-saver, notifications, the
     * always-on VPN posture, and the marker-vs-service state. Every field degrades to "?" instead
     * of throwing.
     */
    private fun diagDeviceLine(): String {
        val pm = context.getSystemService(PowerManager::class.java)
        val cm = context.getSystemService(ConnectivityManager::class.java)
        val am = context.getSystemService(ActivityManager::class.java)
        val pkg = context.packageName
        val version = runCatching {
            val pi = context.packageManager.getPackageInfo(pkg, 0)
            "${pi.versionName} (${PackageInfoCompat.getLongVersionCode(pi)})"
        }.getOrElse { "?" }
        return buildString {
            append("=== device === model=").append(Build.MANUFACTURER).append(' ')
                .append(Build.MODEL).append(" os=Android ").append(Build.VERSION.RELEASE)
                .append(" (SDK ").append(Build.VERSION.SDK_INT).append(')')
            // Collapse whitespace: a device build id can contain spaces, and the stamp
            // is one grep-able line in a triage paste.
            val displayId = (Build.DISPLAY ?: "").replace(Regex("\\s+"), "_").ifEmpty { "?" }
            append(" rom=").append(displayId)
            append(" app=").append(version)
            append(" batteryOptimizationExempt=").append(pm?.isIgnoringBatteryOptimizations(pkg))
            append(" powerSave=").append(pm?.isPowerSaveMode)
            append(" idle=").append(pm?.isDeviceIdleMode)
            append(backgroundLimits(am))
            append(" dataSaver=").append(
                when (cm?.restrictBackgroundStatus) {
                    ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED -> "off"
                    ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED -> "on"
                    ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED -> "on-exempt"
                    else -> "?"
                },
            )
            append(" notifications=").append(
                runCatching { NotificationManagerCompat.from(context).areNotificationsEnabled() }
                    .getOrNull()?.toString() ?: "?",
            )
            append(alwaysOnFields())
            // Marker file vs running service.
            append(" vpn=").append(vpnMarkerState())
            append(" now=").append(utcNowIso())
            // getOffset returns milliseconds for the current instant, including DST. Example:
            // UTC+5:30 is 19_800_000 / 60_000 = 330.
            append(" utcOffsetMin=").append(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60_000)
        }
    }

    /** API 28+ extra limits: background restriction + app standby bucket. */
    private fun backgroundLimits(am: ActivityManager?): String {
        // Below API 28 both fields are omitted entirely, not printed as "?".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return ""
        val restricted = runCatching { am?.isBackgroundRestricted }.getOrNull()?.toString() ?: "?"
        val bucket = runCatching {
            context.getSystemService(UsageStatsManager::class.java)?.appStandbyBucket?.let {
                when (it) {
                    UsageStatsManager.STANDBY_BUCKET_ACTIVE -> "active"
                    UsageStatsManager.STANDBY_BUCKET_WORKING_SET -> "working-set"
                    UsageStatsManager.STANDBY_BUCKET_FREQUENT -> "frequent"
                    UsageStatsManager.STANDBY_BUCKET_RARE -> "rare"
                    UsageStatsManager.STANDBY_BUCKET_RESTRICTED -> "restricted"
                    else -> "other($it)"
                }
            } ?: "?"
        }.getOrDefault("?")
        return " bgRestricted=$restricted standbyBucket=$bucket"
    }

    /**
     * Always-on VPN posture: which package owns the always-on VPN ("us", "other"
     * or "off") and whether lockdown is on.
     */
    private fun alwaysOnFields(): String {
        val cr = context.contentResolver
        val alwaysOn = runCatching { Settings.Secure.getString(cr, "always_on_vpn_app") }
            .getOrElse { return "" } // read failed — omit rather than guess
        val owner = when {
            alwaysOn.isNullOrEmpty() -> "off"
            alwaysOn == context.packageName -> "us"
            else -> "other"
        }
        // An unset lockdown setting defaults to 0, which reads as false.
        val lockdown = runCatching { Settings.Secure.getInt(cr, "always_on_vpn_lockdown", 0) != 0 }
            .getOrNull()?.toString() ?: "?"
        return " alwaysOn=$owner lockdown=$lockdown"
    }

    /** Marker file vs actually-running service — a stale marker after process death is a triage lead. */
    private fun vpnMarkerState(): String {
        val marker = runCatching {
            File(context.filesDir, CalrinoVpnService.RUNNING_MARKER_FILE)
                .takeIf { it.exists() }?.readText()?.trim().orEmpty()
        }.getOrDefault("")
        // A missing, unreadable or blank marker reads as "stopped" without checking the service.
        // Otherwise the marker text is wrapped as running(...) or stale-marker(...).
        if (marker.isEmpty()) return "stopped"
        return (if (vpnServiceRunning()) "running(" else "stale-marker(") + "$marker)"
    }

    /**
     * Forward a backend request payload to the Go core and return its response.
     * Failures come back as a JSON `error` object rather than a rejection.
     */
    @PluginMethod
    fun backendRequest(call: PluginCall) {
        val payload = call.getString("request")
        // Both a missing and an empty payload are rejected before any thread is started.
        if (payload.isNullOrEmpty()) {
            call.reject("backendRequest requires a request payload")
            return
        }
        // Off the main thread: the request is a network round trip.
        Thread {
            // Failures resolve with a JSON string of the form {"error":"bridge: <message>"}, so
            // the caller must inspect the response for an error key.
            val response = runCatching { Mobile.httpRequest(payload) }
                .getOrElse { e -> JSONObject().put("error", "bridge: ${e.message ?: "failed"}").toString() }
            call.resolve(JSObject().put("response", response))
        }.start()
    }

    /**
     * Store the connection material ahead of `connect`. Accepts either
     *   (a) `{ accessToken }`; or
     *   (b) `{ helperToken, helperRefreshToken, expiresIn?, refreshExpiresIn? }` — helper material.
     * Setting one kind clears the other.
     */
    @PluginMethod
    fun provision(call: PluginCall) {
        // An empty accessToken counts as absent and falls through to helper material. A non-empty
        // one always wins, even when helper fields are also present.
        call.getString("accessToken")?.takeIf { it.isNotEmpty() }?.let {
            accessToken = it
            material = null
            call.resolve()
            return
        }
        val helperToken = call.getString("helperToken")
        val helperRefreshToken = call.getString("helperRefreshToken")
        // A missing expiresIn or refreshExpiresIn becomes 0, and is passed to HelperMaterial as
        // such.
        val expiresIn = call.getInt("expiresIn")?.toLong() ?: 0L
        val refreshExpiresIn = call.getInt("refreshExpiresIn")?.toLong() ?: 0L
        if (!helperToken.isNullOrEmpty() && !helperRefreshToken.isNullOrEmpty()) {
            material = HelperMaterial(helperToken, helperRefreshToken, expiresIn, refreshExpiresIn)
            accessToken = ""
            call.resolve()
            return
        }
        call.reject("provision requires accessToken, or helperToken + helperRefreshToken")
    }

    /**
     * Connect: ask for VPN consent if the system needs it, then start the tunnel
     * service with the held material.
     */
    @PluginMethod
    fun connect(call: PluginCall) {
        // prepare() returns null when consent is already held, so a non-null intent means the
        // dialog must be shown.
        val prepare = VpnService.prepare(context)
        appLog("connect: consent ${if (prepare != null) "needed — showing the system VPN dialog" else "already granted"}")
        if (prepare != null) {
            consentAskedAt = SystemClock.elapsedRealtime()
            // The callback name must match the @ActivityCallback method name below, because
            // Capacitor looks the method up by this string.
            startActivityForResult(call, prepare, "onVpnConsent")
        } else {
            doConnect(call)
        }
    }

    @ActivityCallback
    private fun onVpnConsent(call: PluginCall?, result: ActivityResult) {
        // The result may arrive with no call waiting for it; it is then only logged and dropped.
        val call = call ?: run {
            // Without a call there is nothing to resolve or reject, so neither doConnect nor a
            // rejection happens.
            appLog("VPN consent result=${result.resultCode} with no call waiting for it — dropped")
            return
        }
        if (result.resultCode == Activity.RESULT_OK) {
            appLog("VPN consent result=${result.resultCode} verdict=granted")
            doConnect(call)
        } else {
            // Three different "no" answers: (1) another app's VPN carries our traffic;
            // (2) the system refuses consent without showing the dialog — recognisable by a
            // result within 600 ms of the request; (3) a real user decline.
            val foreignVpn = VpnConflict.foreignVpnCarriesUs(
                context.getSystemService(ConnectivityManager::class.java),
            )
            // consentAskedAt is set only in connect() and never reset, so dt is measured from the
            // most recent consent request.
            val dt = SystemClock.elapsedRealtime() - consentAskedAt
            // A result arriving within 600 ms of the request is taken as the system refusing
            // without a dialog. Example: asked at 10_000, result at 10_250 gives dt=250, so
            // blocked. A zero consentAskedAt means no request was timed, so it never counts as
            // silent. A foreign VPN verdict always wins over this.
            val blockedSilently = !foreignVpn && consentAskedAt > 0L && dt < CONSENT_NO_DIALOG_MS
            // Extra facts for the log; reads are guarded so the failure path cannot crash.
            val restricted = runCatching {
                context.getSystemService(UserManager::class.java)
                    .hasUserRestriction(UserManager.DISALLOW_CONFIG_VPN)
            }.getOrDefault(false)
            val alwaysOnOther = runCatching {
                Settings.Secure.getString(context.contentResolver, "always_on_vpn_app")
            }.getOrNull()?.let { it != context.packageName } == true
            val verdict = when {
                foreignVpn -> "blocked by another app's VPN"
                blockedSilently -> "refused by the system without a dialog"
                else -> "denied"
            }
            appLog(
                "VPN consent result=${result.resultCode} verdict=$verdict took=${dt}ms " +
                    "vpnRestricted=$restricted alwaysOnOther=$alwaysOnOther",
            )
            call.reject(
                when {
                    foreignVpn -> VpnConflict.MESSAGE
                    blockedSilently -> CONSENT_BLOCKED
                    else -> CONSENT_DENIED
                },
            )
        }
    }

    // When the route is carried by another app's VPN our TUN receives no default traffic, so the tunnel
    // would be dead. Refuse with TUN_CONFLICT_DEFAULT_ROUTE if the other VPN still holds the route
    // after a short wait, instead of starting a tunnel that carries nothing.
    private fun doConnect(call: PluginCall) {
        // The network queries are binder IPC that can block — keep them off the UI thread.
        Thread {
            val cm = context.getSystemService(ConnectivityManager::class.java)
            if (VpnConflict.foreignVpnCarriesUs(cm)) {
                // Give the other VPN up to 3 s to hand over the route before refusing.
                if (VpnConflict.awaitForeignVpn(cm, false, CONFLICT_SETTLE_MS)) {
                    appLog("connect refused: another app's VPN still carries our traffic after ${CONFLICT_SETTLE_MS}ms")
                    call.reject(VpnConflict.MESSAGE)
                    return@Thread
                }
            }
            startTunnelService(call)
        }.start()
    }

    private fun startTunnelService(call: PluginCall) {
        // Missing values become "", which the log shows as (default) and (global).
        val nodeId = call.getString("nodeId") ?: ""
        val region = call.getString("region") ?: ""
        val candidates = call.getString("candidates") ?: ""
        val customRules = call.getString("customRules") ?: ""
        // Candidates and rules are logged only as counts, and the tokens only as presence flags.
        appLog("start tunnel service: node=${nodeId.ifEmpty { "(default)" }} region=${region.ifEmpty { "(global)" }} candidates=${candidateCount(candidates)} rules=${customRuleCount(customRules)} hasAccessToken=${accessToken.isNotEmpty()} hasMaterial=${material != null}")
        // Carry the live accessToken / helper material, the chosen node, and the Smart-Routing rules into the service.
        startService(ConnectRequest(nodeId, region, accessToken, material, candidates, customRules))
        call.resolve()
    }

    /** Start the tunnel service; a failure is logged and rethrown. */
    private fun startService(req: ConnectRequest) {
        try {
            CalrinoVpnService.connect(context, req)
        } catch (e: Exception) {
            appLog("start tunnel service FAILED: ${e.javaClass.simpleName}: ${e.message}")
            // Rethrown so the failure propagates to the caller instead of the call resolving as
            // success.
            throw e
        }
    }

    /** Number of comma-separated candidate node IDs — the SHAPE of the set, not the IDs themselves. */
    private fun candidateCount(csv: String): Int = csv.split(',').count { it.isNotBlank() }

    /** Number of Smart-Routing rules in the JSON array; -1 when it does not parse. */
    private fun customRuleCount(json: String): Int =
        if (json.isBlank()) 0 else try {
            // Example: "[{},{}]" gives 2. Blank input gives 0, and malformed JSON or a non-array
            // gives -1.
            JSONArray(json).length()
        } catch (_: Exception) {
            -1
        }

    /**
     * Switch the running tunnel to a different node without re-prompting for VPN permission: (re)start the SAME
     * service. The VPN is already prepared while up, so this does NOT call `prepare()`.
     */
    @PluginMethod
    fun switchNode(call: PluginCall) {
        // Carry fresh material if the caller supplied it; otherwise the held material is reused.
        val token = call.getString("accessToken")
        val helperToken = call.getString("helperToken")
        val helperRefreshToken = call.getString("helperRefreshToken")
        // When neither a token nor a complete helper pair is supplied, the held accessToken and
        // material are reused unchanged.
        if (!token.isNullOrEmpty()) {
            accessToken = token
            material = null
        } else if (!helperToken.isNullOrEmpty() && !helperRefreshToken.isNullOrEmpty()) {
            material = HelperMaterial(helperToken, helperRefreshToken, call.getInt("expiresIn")?.toLong() ?: 0L, call.getInt("refreshExpiresIn")?.toLong() ?: 0L)
            accessToken = ""
        }
        val nodeId = call.getString("nodeId") ?: ""
        val region = call.getString("region") ?: ""
        val candidates = call.getString("candidates") ?: ""
        // Live Smart-Routing rules are read AT switch time, so an edit takes effect here.
        val customRules = WebSessionStore(context).customRules
        appLog("switch node: node=${nodeId.ifEmpty { "(default)" }} region=${region.ifEmpty { "(global)" }} candidates=${candidateCount(candidates)} rules=${customRuleCount(customRules)} hasAccessToken=${accessToken.isNotEmpty()} hasMaterial=${material != null}")
        // Same service start as connect() — VpnService is already prepared, so no prepare() here.
        startService(ConnectRequest(nodeId, region, accessToken, material, candidates, customRules))
        call.resolve()
    }

    /**
     * Update the live candidate node set in the running service without a restart.
     */
    @PluginMethod
    fun setCandidates(call: PluginCall) {
        val candidates = call.getString("candidates") ?: ""
        CalrinoVpnService.setCandidates(context, candidates)
        call.resolve()
    }

    @PluginMethod
    fun disconnect(call: PluginCall) {
        appLog("disconnect")
        CalrinoVpnService.disconnect(context)
        material = null
        call.resolve()
    }

    /**
     * Current VPN state for the WebView. Returns the persisted state, checked
     * against the running service and TUN, so a reopened app shows the real status.
     */
    @PluginMethod
    fun getState(call: PluginCall) {
        lastStatus = currentStatus()
        call.resolve(lastStatus.toJS())
    }

    /**
     * Whether this package is the active always-on VPN, read from
     * `Settings.Secure.always_on_vpn_app`.
     */
    @PluginMethod
    fun getAlwaysOnState(call: PluginCall) {
        call.resolve(alwaysOnState())
    }

    /**
     * Open Android's VPN settings so the user can register this app as the
     * always-on VPN, falling back to the generic settings home. On success the
     * call is parked and resolved with the current state on the next resume.
     */
    @PluginMethod
    fun openVpnSettings(call: PluginCall) {
        val intents = listOf(
            Intent("android.net.vpn.SETTINGS"),
            Intent(Settings.ACTION_SETTINGS),
        )
        for (intent in intents) {
            // startActivity throws when no activity handles the intent, and the loop falls through
            // to the next one. If none launch, the call resolves at once with the current state
            // instead of being parked.
            if (runCatching { context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }.isSuccess) {
                awaitReturn(call) { alwaysOnState() }
                return
            }
        }
        call.resolve(alwaysOnState())
    }

    /**
     * `{ enabled }` — whether this app is the active always-on VPN owner.
     */
    private fun alwaysOnState(): JSObject {
        val app = runCatching {
            Settings.Secure.getString(context.contentResolver, "always_on_vpn_app")
        }.getOrNull()
        // A null or unreadable setting reads as not enabled.
        return JSObject().put("enabled", app != null && app == context.packageName)
    }

    /**
     * Whether the app is already exempt from battery optimization (read-only, no prompt).
     */
    @PluginMethod
    fun getBatteryOptimizationState(call: PluginCall) {
        call.resolve(batteryState())
    }

    /**
     * Ask for the battery-optimization exemption, or open the related settings.
     *
     * Tries, in order: the per-app exemption request (only if not already exempt),
     * the system battery-optimization list, and the app's detail page. The first
     * launch that succeeds parks the call, exactly like [openVpnSettings]; it is
     * resolved with the current state on the next resume.
     */
    @PluginMethod
    fun openBatteryOptimizationSettings(call: PluginCall) {
        val pkg = context.packageName
        val intents = mutableListOf<Intent>()
        // Exemption request — only when not already exempt (avoids a no-op prompt).
        if (!isIgnoringBatteryOptimizations()) {
            intents += Intent(
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:$pkg"),
            )
        }
        // System battery-optimization list.
        intents += Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // App detail page as the last fallback.
        intents += Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$pkg"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val launchActivity = activity
        for (intent in intents) {
            if (runCatching {
                    // The activity is used when present. The non-Activity context path adds
                    // FLAG_ACTIVITY_NEW_TASK, which Android requires when starting an activity
                    // outside an Activity.
                    if (launchActivity != null) launchActivity.startActivity(intent)
                    else context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }.isSuccess
            ) {
                awaitReturn(call) { batteryState() }
                return
            }
        }
        call.resolve(batteryState())
    }

    /**
     * Park the call and resolve it with the CURRENT state the next time the
     * app comes back to the foreground.
     */
    private fun awaitReturn(call: PluginCall, state: () -> JSObject) {
        // A second launch while the first is still parked resolves the old call first.
        pendingReturn?.let { (old, oldState) -> old.resolve(oldState()) }
        pendingReturn = call to state
    }

    private var pendingReturn: Pair<PluginCall, () -> JSObject>? = null

    override fun handleOnResume() {
        super.handleOnResume()
        appLog("[lifecycle] resume")
        // Inputs may have changed while in the background — re-send path signals.
        sendPathSignals()
        pendingReturn?.let { (call, state) ->
            pendingReturn = null
            call.resolve(state())
        }
    }

    // Lifecycle breadcrumb only.
    override fun handleOnPause() {
        appLog("[lifecycle] pause")
        super.handleOnPause()
    }

    /** `{ ignoring }` — whether the app is already exempt from battery optimization. */
    private fun batteryState(): JSObject =
        JSObject().put("ignoring", isIgnoringBatteryOptimizations())

    private fun isIgnoringBatteryOptimizations(): Boolean =
        context.getSystemService(PowerManager::class.java)
            ?.isIgnoringBatteryOptimizations(context.packageName) == true

    /** Reserved entry point; currently resolves without doing anything. */
    @PluginMethod
    fun selectNode(call: PluginCall) {
        call.resolve()
    }

    /**
     * Append a line from the WebView to the app log, so UI events show up in the
     * same log as the VPN lines.
     */
    @PluginMethod
    fun log(call: PluginCall) {
        // A missing message is logged as a bare "[js] " line.
        appLog("[js] ${call.getString("message") ?: ""}")
        call.resolve()
    }

    /**
     * Return the stored auth session blob (`calrino.session`) from the
     * Capacitor preferences, or an empty string when there is none.
     */
    @Suppress("DEPRECATION")
    @PluginMethod
    fun reloadPrefs(call: PluginCall) {
        val ctx = context.applicationContext
        // MODE_MULTI_PROCESS makes this read re-check the file for writes made by other processes.
        val main = ctx.getSharedPreferences(PathSignals.CAP_STORAGE, Context.MODE_MULTI_PROCESS)
        val json = main.getString(SESSION_KEY, null) ?: ""
        call.resolve(JSObject().put("session", json))
    }

    private fun VpnStatus.toJS(): JSObject {
        val js = JSObject()
        js.put("state", state)
        js.put("phase", phase)
        js.put("message", message)
        js.put("activeNodeId", activeNodeId)
        // connectedSince is omitted from the object when null.
        connectedSince?.let { js.put("connectedSince", it) }
        // Retry details are only sent while retrying.
        if (retryAttempt > 0) {
            js.put("retryAttempt", retryAttempt)
            if (retryStartedAt > 0L) js.put("retryStartedAtMs", retryStartedAt)
            if (retryNextAt > 0L) js.put("retryNextAtMs", retryNextAt)
            if (directBlocked.isNotEmpty()) {
                js.put("directBlocked", directBlocked)
                js.put("directBlockedAtMs", directBlockedAt)
            }
        }
        return js
    }
}
