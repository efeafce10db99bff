/*
 * Stand-in for the app's host, run under Robolectric: it plays only the host's parts.
 *  - The page's side of Capacitor's bridge: plugin calls with JSON options, event listeners,
 *    Capacitor Preferences writes, the page-loaded signal.
 *  - Android's side: the one service instance that the app's service starts and stops reach,
 *    VPN consent answers, the tun device (TunDevice), the running-service list and the app's
 *    TUN network while it is up, another app's VPN, device settings and broadcasts.
 *  - The WebView's side: an installed WebView package, PageWebView, the keystore provider.
 * Every reply, event, evaluated script, notification change, started activity and app log
 * line (tags CalrinoVpn, CalrinoInsets) goes to [out] as one line.
 */
package host

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.VpnService
import android.os.Looper
import android.os.Process
import android.view.KeyEvent

import androidx.core.content.FileProvider
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import app.calrino.android.MainActivity
import app.calrino.android.vpn.CalrinoVpnService
import app.calrino.android.vpn.VpnStateBus

import com.getcapacitor.Bridge
import com.getcapacitor.JSObject
import com.getcapacitor.MessageHandler
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginResult

import java.time.Duration
import java.util.concurrent.ConcurrentLinkedQueue

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.shadows.ShadowWebView

class Host(private val out: (String) -> Unit = ::println) {
    val app: Application = RuntimeEnvironment.getApplication()
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    val bridge: Bridge get() = activity.bridge
    private val cm = app.getSystemService(ConnectivityManager::class.java)

    /** The one instance of the VPN service, while it lives. */
    var service: ServiceController<CalrinoVpnService>? = null
        private set
    private var startId = 0
    private var consent = "grant"
    private var logIndex = 0
    private var movedToBack = false
    private var nextCallback = 0
    private var notifications = emptySet<String>()
    private val settled = ConcurrentLinkedQueue<String>()
    private val replies = HashMap<String, Reply>()
    /** Every activity the app started. */
    val activities = ConcurrentLinkedQueue<Intent>()

    /** One call the page made, with every answer it got (one for a method, many for a listener). */
    class Reply(val name: String) {
        val answers = ConcurrentLinkedQueue<JSONObject>()
        val last: JSONObject? get() = answers.lastOrNull()
    }

    val wifi: Network = ShadowNetwork.newInstance(ConnectivityManager.TYPE_WIFI)
    private val wifiInfo = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true)
    private val tun = ShadowNetwork.newInstance(TUN_NET_ID)
    private val foreign = ShadowNetwork.newInstance(ConnectivityManager.TYPE_VPN)
    private val vpnInfo = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_VPN, 0, true, true)

    private val handler by lazy {
        object : MessageHandler(bridge, bridge.webView, null) {
            override fun sendResponseMessage(call: PluginCall, success: PluginResult?, error: PluginResult?) {
                val reply = synchronized(replies) { replies[call.callbackId] } ?: return
                val answer = JSONObject((error ?: success ?: PluginResult()).toString())
                reply.answers.add(JSONObject().put(if (error != null) "reject" else "resolve", answer))
                settled.add(
                    when {
                        error != null -> "reject ${reply.name} ${answer.optString("message")}"
                        call.isKeptAlive -> "event ${reply.name} $answer"
                        else -> "resolve ${reply.name} $answer"
                    },
                )
                if (!call.isKeptAlive) call.release(bridge)
            }
        }
    }

    /** Starts MainActivity in an installed WebView, reports the page loaded. */
    fun start(): Host {
        DeviceKeyStore.install()
        TunDevice.closeAll()
        TunDevice.shapes.clear()
        PageWebView.scripts.clear()
        // A fresh process: no tunnel, and FileProvider has not yet cached the app's (new) folders.
        VpnStateBus.update("disconnected", activeNodeId = "")
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as HashMap<*, *>).clear() }
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.android.webview"; versionName = "124.0" })
        ShadowLog.clear()
        shadowOf(cm).clearAllNetworks()
        shadowOf(cm).addNetwork(wifi, wifiInfo)
        shadowOf(cm).setNetworkCapabilities(wifi, caps(NetworkCapabilities.TRANSPORT_WIFI, 0))
        shadowOf(cm).setLinkProperties(wifi, LinkProperties().apply {
            addLinkAddress(LinkAddress("192.168.1.20/24"))
            addLinkAddress(LinkAddress("2001:db8::20/64"))
        })
        shadowOf(cm).setActiveNetworkInfo(wifiInfo)
        ShadowVpnService.setPrepareResult(Intent(CONSENT_ACTION))
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        pageLoaded()
        return this
    }

    /** The WebView reports that the page finished loading. */
    fun pageLoaded() {
        shadowOf(bridge.webView).webViewClient.onPageFinished(bridge.webView, bridge.appUrl)
        pump()
    }

    private fun caps(transport: Int, owner: Int): NetworkCapabilities =
        ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(transport)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            if (transport != NetworkCapabilities.TRANSPORT_VPN) shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            it.ownerUid = owner
        }

    /** Calls a plugin method as the page does; its answers arrive in the returned [Reply]. */
    fun call(plugin: String, method: String, options: String = "{}"): Reply {
        val id = "host-${++nextCallback}"
        val name = if (method == "addListener") "$plugin.${JSONObject(options).optString("eventName")}" else "$plugin.$method"
        val reply = Reply(name)
        synchronized(replies) { replies[id] = reply }
        bridge.callPluginMethod(plugin, method, PluginCall(handler, plugin, id, method, JSObject(options)))
        return reply
    }

    fun listen(plugin: String, event: String): Reply = call(plugin, "addListener", JSONObject().put("eventName", event).toString())

    /** Calls and waits until the call settles (or [timeoutMs] passes): its first answer. */
    fun await(plugin: String, method: String, options: String = "{}", timeoutMs: Long = 10_000): JSONObject =
        settle(call(plugin, method, options), timeoutMs).answers.peek() ?: error("$plugin.$method did not settle in ${timeoutMs}ms")

    /** Plays the host's part until [reply] has its first answer, or [timeoutMs] passes. */
    fun settle(reply: Reply, timeoutMs: Long): Reply {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (reply.answers.isEmpty() && System.currentTimeMillis() < deadline) step(10)
        pump()
        return reply
    }

    /** Writes a Capacitor Preference as the page does. */
    fun pref(key: String, value: String) {
        app.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).edit().putString(key, value).commit()
        pump()
    }

    /** How the system answers the next VPN consent request: grant, deny or silent. */
    fun consent(mode: String) {
        consent = mode
    }

    fun foreignVpn(on: Boolean) {
        if (on) {
            shadowOf(cm).addNetwork(foreign, vpnInfo)
            shadowOf(cm).setNetworkCapabilities(foreign, caps(NetworkCapabilities.TRANSPORT_VPN, FOREIGN_UID))
            shadowOf(cm).setActiveNetworkInfo(vpnInfo)
        } else {
            shadowOf(cm).removeNetwork(foreign)
            shadowOf(cm).setActiveNetworkInfo(wifiInfo)
        }
    }

    /** Lets [ms] pass on the clock and in real time, playing the host's part meanwhile. */
    fun pass(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) step(20)
    }

    private fun step(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        Thread.sleep(ms)
        pump()
    }

    fun timezone(zone: String) {
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone(zone))
        app.sendBroadcast(Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", zone))
        pump()
    }

    /** The system starts the VPN service without an action (always-on, boot). */
    fun alwaysOn() {
        app.startService(Intent(VpnService.SERVICE_INTERFACE).setComponent(ComponentName(app, CalrinoVpnService::class.java)))
        pump()
    }

    fun revoke() {
        service?.get()?.onRevoke()
        pump()
    }

    /** Taps the action of the VPN notification titled [title]. */
    fun tap(title: String) {
        val action = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .flatMap { it.actions.orEmpty().toList() }.firstOrNull { it.title.toString() == title }
            ?: error("no notification action \"$title\"")
        action.actionIntent.send()
        pump()
    }

    fun back(pageHandles: Boolean = false) {
        PageWebView.handlesBack = pageHandles
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        pump()
    }

    /** System bar, tappable and keyboard insets in px, at [density]. */
    fun insets(top: Int, bottom: Int, ime: Int, density: Float = activity.resources.displayMetrics.density) {
        activity.resources.displayMetrics.density = density
        val insets = WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, top, 0, bottom))
            .setInsets(WindowInsetsCompat.Type.tappableElement(), Insets.of(0, top, 0, bottom))
            .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, ime))
            .build()
        ViewCompat.dispatchApplyWindowInsets(activity.window.decorView, insets)
        pump()
    }

    /** The user leaves the app and comes back to it. */
    fun resume() {
        controller.pause().resume()
        pump()
    }

    /** Plays the host's part for everything the app did since the last pump, and reports it. */
    fun pump() {
        shadowOf(Looper.getMainLooper()).idle()
        answerConsent()
        deliverServices()
        showDevice()
        while (true) out("js " + (PageWebView.scripts.poll() ?: break))
        while (true) out("tun established: " + (TunDevice.shapes.poll() ?: break))
        while (true) out(settled.poll() ?: break)
        val logs = ShadowLog.getLogs()
        while (logIndex < logs.size) {
            val item = logs[logIndex++]
            if (item.tag == "CalrinoVpn" || item.tag == "CalrinoInsets") out("log ${item.tag}: ${item.msg}")
        }
        if (shadowOf(activity).isTaskMovedToBack && !movedToBack) out("task moved to back")
        movedToBack = shadowOf(activity).isTaskMovedToBack
    }

    private fun answerConsent() {
        while (true) {
            val started = shadowOf(app).nextStartedActivity ?: break
            activities += started
            out("activity $started")
        }
        val request = shadowOf(activity).nextStartedActivityForResult ?: return
        if (request.intent.action != CONSENT_ACTION) return
        when (consent) {
            "grant" -> {
                ShadowVpnService.setPrepareResult(null)
                shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
            }
            "deny" -> {
                // The user reads the dialog before declining it.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
                shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
            }
            else -> shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        }
        consent = "grant"
    }

    private fun deliverServices() {
        val shadowApp = shadowOf(app)
        while (true) {
            val intent = shadowApp.nextStartedService ?: break
            if (intent.component?.className != CalrinoVpnService::class.java.name) continue
            val c = service ?: Robolectric.buildService(CalrinoVpnService::class.java, intent).create().also { service = it }
            c.withIntent(intent).startCommand(0, ++startId)
        }
        val c = service ?: return
        if (ShadowProcess.wasKilled(Process.myPid())) {
            out("process killed")
            ShadowProcess.clearKilledProcesses()
            close()
        } else if (shadowOf(c.get()).isStoppedBySelf) {
            c.destroy()
            service = null
        }
    }

    /** The process ends: its threads and descriptors go, the service's onDestroy never runs. */
    fun close() {
        val c = service ?: return
        c.get().javaClass.getDeclaredField("scope").apply { isAccessible = true }
            .let { (it.get(c.get()) as CoroutineScope).cancel() }
        service = null
        TunDevice.closeAll()
    }

    /** Lists the running service and the app's TUN as Android would; reports notification changes. */
    private fun showDevice() {
        val am = app.getSystemService(ActivityManager::class.java)
        shadowOf(am).setServices(
            listOfNotNull(service?.let {
                ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, CalrinoVpnService::class.java) }
            }),
        )
        if (service != null && TunDevice.up()) {
            shadowOf(cm).addNetwork(tun, vpnInfo)
            shadowOf(cm).setNetworkCapabilities(tun, caps(NetworkCapabilities.TRANSPORT_VPN, Process.myUid()))
        } else {
            shadowOf(cm).removeNetwork(tun)
        }
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .map { n -> "${n.extras.getCharSequence("android.title")} [${n.actions.orEmpty().joinToString { it.title }}]" }
            .toSet()
        if (shown != notifications) {
            if (shown.isEmpty()) out("notification removed")
            (shown - notifications).forEach { out("notification $it") }
            notifications = shown
        }
    }

    companion object {
        const val CONSENT_ACTION = "android.net.vpn.action.CONSENT"
        private const val TUN_NET_ID = 117
        private const val FOREIGN_UID = 10999
    }
}
