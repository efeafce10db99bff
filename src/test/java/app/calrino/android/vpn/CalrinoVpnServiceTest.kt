package app.calrino.android.vpn

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings

import app.calrino.android.Lines
import app.calrino.android.connectVpn
import app.calrino.android.reached
import app.calrino.android.resolved
import app.calrino.android.signIn
import app.calrino.android.startBackend
import app.calrino.android.storeWebSession
import app.calrino.android.until

import host.Host

import java.io.File

import mobile.ShadowMobile

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CalrinoVpnServiceTest {
    private val out = Lines()
    private val host = Host(out).start()
    private val events = host.listen("CalrinoVpn", "stateChanged")

    @After
    fun tearDown() = host.close()

    private fun reached(state: String, node: String? = null, message: String? = null) = host.reached(events, state, node, message)

    private fun connect() = assertTrue(host.connectVpn(events))

    private fun prefs(vararg pairs: Pair<String, String>) =
        pairs.forEach { (k, v) -> host.pref(k, v) }

    @Test
    fun headlessStartUsesTheSavedNodeOfTheCurrentSet() {
        signIn(host.app)
        prefs("calrino.selectedNode" to "nl-ams-1", "calrino.selectedNodeSet" to "")
        host.alwaysOn()
        assertTrue(reached("connected", "nl-ams-1"))
        assertTrue(out.any("tunnel start: trigger=system(always-on/boot)"))
        assertTrue(out.any("provisioned with helper material"))
    }

    @Test
    fun headlessStartTakesTheSetDefaultForANodeOfAnotherSetAndRetries() {
        signIn(host.app)
        prefs("calrino.selectedNode" to "jp-tyo-1", "calrino.selectedNodeSet" to "cn")
        System.setProperty("calrino.backend", "http://127.0.0.1:1")
        host.alwaysOn()
        assertTrue(reached("reconnecting", message = "transport:"))
        assertTrue(out.any("headless: saved node jp-tyo-1 is of node set \"cn\", device is in \"\""))
        startBackend()
        assertTrue(reached("connected", "de-fra-1"))
    }

    @Test
    fun aTunnelInErrorReprovisionsWithARefreshedToken() {
        val session = signIn(host.app, accessLifetimeS = 2)
        host.alwaysOn()
        assertTrue(reached("connected", "de-fra-1"))
        assertTrue(reached("error"))
        assertTrue(host.until(15_000) { out.all.count { "provisioned with helper material" in it } >= 2 })
        assertTrue(reached("connected", "de-fra-1"))
        val stored = JSONObject(host.app.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).getString("calrino.session", null)!!)
        assertNotEquals(session.refreshToken, stored.getString("refreshToken"))
    }

    @Test
    fun aLoginFailureStopsTheTunnel() {
        startBackend()
        storeWebSession(host.app, "at_unknown", "rt_unknown")
        host.alwaysOn()
        assertTrue(reached("error", message = "需要重新登录"))
        assertTrue(host.until { host.service == null })
    }

    @Test
    fun revokeReportsATakeoverAndStopsTheTunnel() {
        connect()
        host.revoke()
        assertTrue(reached("disconnected", message = "revoked"))
        assertTrue(host.until { out.any("onRevoke: no other VPN appeared") && out.any("process killed") })
        connect()
        host.foreignVpn(true)
        host.revoke()
        assertTrue(reached("error", message = "TUN_CONFLICT_DEFAULT_ROUTE: another VPN is active"))
        assertTrue(host.until { out.all.count { it == "process killed" } == 2 })
    }

    @Test
    fun theCoresV6TripRebuildsTheTunWithoutV6() {
        connect()
        assertTrue(out.all.single { it.startsWith("tun established") }.contains("address=fd00::2/128"))
        ShadowMobile.tripV6(3)
        assertTrue(host.until { out.any("v6 rebuild: tun re-established with v6=false") })
        assertFalse(out.all.last { it.startsWith("tun established") }.contains("fd00::2"))
        assertEquals("connected", host.await("CalrinoVpn", "getState").resolved().getString("state"))
    }

    @Test
    fun aStaleRunningMarkerIsExplained() {
        val marker = File(host.app.filesDir, "vpn-running")
        val boot = System.currentTimeMillis() - SystemClock.elapsedRealtime()
        shadowOf(host.app.getSystemService(ActivityManager::class.java))
            .addApplicationExitInfo(host.app.packageName, 4242, ApplicationExitInfo.REASON_LOW_MEMORY, 0)
        marker.writeText("pid=4242 trigger=user boot=$boot bootCount=? vc=11801")
        connect()
        assertTrue(out.any("ended without stopTunnel — its process was killed"))
        assertTrue(out.any("previous tunnel's exit reason (pid=4242): reason=low-memory(3)"))
        host.close()
        marker.writeText("pid=4242 trigger=user boot=$boot vc=11700")
        connect()
        assertTrue(out.any("ended with an app update (versionCode 11700 → 11801)"))
        host.close()
        Settings.Global.putInt(host.app.contentResolver, "boot_count", 7)
        marker.writeText("pid=4242 trigger=user boot=$boot bootCount=6 vc=11801")
        connect()
        assertTrue(out.any("was still running when the phone rebooted or powered off"))
        assertTrue(marker.readText().contains("bootCount=7 vc=11801"))
    }

    @Test
    fun dozeScreenAndMemoryEventsReachTheCore() {
        connect()
        val power = host.app.getSystemService(PowerManager::class.java)
        shadowOf(power).setIsDeviceIdleMode(true)
        host.app.sendBroadcast(Intent(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED))
        host.app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        host.app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
        host.pump()
        for (line in listOf("signal: host suspending", "signal: user active=false", "signal: user present")) {
            assertTrue(line, host.until { out.any(line) })
        }
        host.service!!.get().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL)
        assertTrue(File(host.app.filesDir, "diag.log").readText().contains("W onTrimMemory level=15 (running-critical)"))
    }
}
