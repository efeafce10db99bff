package app.calrino.android.capacitor

import android.content.Context
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings

import app.calrino.android.BuildConfig
import app.calrino.android.connectVpn
import app.calrino.android.Lines
import app.calrino.android.reached
import app.calrino.android.rejection
import app.calrino.android.resolved
import app.calrino.android.signIn
import app.calrino.android.startBackend
import app.calrino.android.storeWebSession
import app.calrino.android.until
import app.calrino.android.vpn.VpnStatePersist
import app.calrino.android.vpn.VpnStatus

import host.Host
import host.TunDevice

import java.time.Duration

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class CalrinoVpnPluginTest {
    private val out = Lines()
    private val host = Host(out).start()
    private val events = host.listen("CalrinoVpn", "stateChanged")

    @After
    fun tearDown() = host.close()

    private fun state(): JSONObject = host.await("CalrinoVpn", "getState").resolved()

    private fun connected(node: String) = host.reached(events, "connected", node)

    private fun connect(options: String = """{"nodeId":"de-fra-1"}""", node: String = "de-fra-1") =
        assertTrue(host.connectVpn(events, options, node))

    @Test
    fun provisionPrefersTheAccessTokenAndRejectsWithoutMaterial() {
        assertEquals(
            "provision requires accessToken, or helperToken + helperRefreshToken",
            host.await("CalrinoVpn", "provision", """{"accessToken":"","helperToken":"h"}""").rejection(),
        )
        host.await("CalrinoVpn", "provision", """{"accessToken":"at","helperToken":"h","helperRefreshToken":"r","expiresIn":60}""")
        host.await("CalrinoVpn", "connect", """{"nodeId":"de-fra-1"}""")
        assertTrue(connected("de-fra-1"))
        assertTrue(out.any("provisioned with an access token"))
    }

    @Test
    fun connectWithConsentBringsTheTunnelUp() {
        connect()
        // After the start, nothing but "connecting" comes before "connected".
        val states = events.answers.map { it.resolved().getString("state") }.dropWhile { it == "disconnected" }
        assertEquals("connected", states.first { it != "connecting" })
        assertTrue(out.any("activity Intent { act=android.net.vpn.action.CONSENT }"))
        assertTrue(out.any("notification Connected [Disconnect]"))
        assertEquals("connected", state().getString("state"))
    }

    @Test
    fun consentRefusalsAreToldApart() {
        host.consent("deny")
        assertEquals("VPN_CONSENT_DENIED: VPN consent denied", host.await("CalrinoVpn", "connect").rejection())
        host.consent("silent")
        assertEquals(
            "VPN_CONSENT_BLOCKED: VPN consent denied by the system without a dialog",
            host.await("CalrinoVpn", "connect").rejection(),
        )
        host.foreignVpn(true)
        host.consent("deny")
        assertEquals("TUN_CONFLICT_DEFAULT_ROUTE: another VPN is active", host.await("CalrinoVpn", "connect").rejection())
    }

    @Test
    fun connectIsRefusedWhileAnotherVpnKeepsTheRoute() {
        ShadowVpnService.setPrepareResult(null)
        host.foreignVpn(true)
        assertEquals("TUN_CONFLICT_DEFAULT_ROUTE: another VPN is active", host.await("CalrinoVpn", "connect").rejection())
        assertTrue(host.service == null)
    }

    @Test
    fun connectWithoutNodeUsesTheBackendDefault() {
        signIn(host.app)
        connect("{}", node = "de-fra-1")
    }

    @Test
    fun switchNodeAndCandidatesReachTheLiveTunnel() {
        connect()
        host.await("CalrinoVpn", "setCandidates", """{"candidates":"nl-ams-1,de-fra-1"}""")
        assertTrue(host.until { out.any("candidates: nl-ams-1,de-fra-1") })
        host.await("CalrinoVpn", "switchNode", """{"nodeId":"nl-ams-1"}""")
        assertTrue(connected("nl-ams-1"))
        assertEquals(1, out.all.count { it.startsWith("tun established") })
    }

    @Test
    fun disconnectAndTheNotificationActionStopTheTunnel() {
        connect()
        host.tap("Disconnect")
        assertTrue(host.until { out.any("notification removed") })
        assertEquals("disconnected", state().getString("state"))
        connect()
        host.await("CalrinoVpn", "disconnect")
        assertTrue(host.until { out.all.count { it == "notification removed" } == 2 })
        assertEquals("revoked", state().getString("message"))
    }

    @Test
    fun getStateChecksThePersistedStateAgainstServiceAndTun() {
        VpnStatePersist.write(host.app, VpnStatus(state = "connecting"))
        assertEquals("disconnected", state().getString("state"))
        connect()
        VpnStatePersist.write(host.app, VpnStatus(state = "disconnected"))
        assertEquals("disconnected", state().getString("state"))
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6))
        assertEquals("connected", state().getString("state"))
        VpnStatePersist.write(host.app, VpnStatus(state = "connected"))
        TunDevice.closeAll()
        host.pump()
        assertEquals("disconnected", state().getString("state"))
    }

    @Test
    fun vpnSettingsCallIsParkedUntilTheAppResumes() {
        Settings.Secure.putString(host.app.contentResolver, "always_on_vpn_app", host.app.packageName)
        assertTrue(host.await("CalrinoVpn", "getAlwaysOnState").resolved().getBoolean("enabled"))
        val parked = host.call("CalrinoVpn", "openVpnSettings")
        host.pass(300)
        assertTrue(parked.answers.isEmpty() && out.any("act=android.net.vpn.SETTINGS"))
        Settings.Secure.putString(host.app.contentResolver, "always_on_vpn_app", "com.other.vpn")
        host.resume()
        assertTrue(host.until { parked.answers.isNotEmpty() })
        assertEquals(false, parked.last!!.resolved().getBoolean("enabled"))
    }

    @Test
    fun batteryOptimizationCallIsParkedUntilTheAppResumes() {
        assertEquals(false, host.await("CalrinoVpn", "getBatteryOptimizationState").resolved().getBoolean("ignoring"))
        val parked = host.call("CalrinoVpn", "openBatteryOptimizationSettings")
        host.pass(300)
        assertTrue(parked.answers.isEmpty() && out.any("REQUEST_IGNORE_BATTERY_OPTIMIZATIONS"))
        shadowOf(host.app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(host.app.packageName, true)
        host.resume()
        assertTrue(host.until { parked.answers.isNotEmpty() })
        assertEquals(true, parked.last!!.resolved().getBoolean("ignoring"))
    }

    @Test
    fun diagLogStartsWithTheDeviceLine() {
        host.await("CalrinoVpn", "log", """{"message":"page opened"}""")
        val log = host.await("CalrinoVpn", "diagLog").resolved().getString("log")
        assertTrue(log, log.startsWith("=== device === model="))
        assertTrue(log, log.contains("app: [js] page opened"))
    }

    @Test
    fun backendRequestForwardsTheEnvelopeToTheCore() {
        startBackend()
        val envelope = JSONObject().put("method", "GET").put("url", BuildConfig.BACKEND_URL + "/v1/app/android/latest")
        val reply = JSONObject(host.await("CalrinoVpn", "backendRequest", JSONObject().put("request", envelope.toString()).toString()).resolved().getString("response"))
        assertEquals(200, reply.getInt("status"))
        assertEquals("1.1.9", JSONObject(reply.getString("body")).getString("version_name"))
        val failed = host.await("CalrinoVpn", "backendRequest", """{"request":"not json"}""").resolved().getString("response")
        assertTrue(failed, JSONObject(failed).getString("error").startsWith("bridge: "))
        assertEquals("backendRequest requires a request payload", host.await("CalrinoVpn", "backendRequest").rejection())
    }

    @Test
    fun logReloadPrefsAndSelectNode() {
        storeWebSession(host.app, "at", "rt")
        assertEquals("""{"accessToken":"at","refreshToken":"rt"}""", host.await("CalrinoVpn", "reloadPrefs").resolved().getString("session"))
        assertTrue(host.await("CalrinoVpn", "selectNode", """{"nodeId":"x"}""").has("resolve"))
        host.await("CalrinoVpn", "log", """{"message":"tapped"}""")
        assertTrue(out.any("log CalrinoVpn: app: [js] tapped"))
    }
}
