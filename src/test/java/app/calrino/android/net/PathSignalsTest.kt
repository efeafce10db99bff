package app.calrino.android.net

import android.net.ConnectivityManager

import app.calrino.android.Lines
import app.calrino.android.until

import host.Host

import java.util.TimeZone

import mobile.Mobile

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class PathSignalsTest {
    private val zone = TimeZone.getDefault()
    private val out = Lines()
    private val host = Host(out).start()

    @After
    fun tearDown() {
        host.close()
        TimeZone.setDefault(zone)
    }

    @Test
    fun timezoneSmartRoutingAndNetworkSwitchesReachTheCore() {
        host.timezone("Asia/Shanghai")
        assertTrue(Mobile.pathStatus().startsWith("pushed tz=Asia/Shanghai"))
        host.pref("calrino.smartRouting", "CN")
        assertTrue(out.any("path signals: node set=cn tz=Asia/Shanghai region=CN — pushed tz=Asia/Shanghai smartRouting=CN"))
        val callbacks = shadowOf(host.app.getSystemService(ConnectivityManager::class.java)).networkCallbacks
        callbacks.forEach { it.onAvailable(host.wifi) }
        assertTrue(!out.any("network changed"))
        callbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(ConnectivityManager.TYPE_MOBILE)) }
        assertTrue(host.until { out.any("bridge-proc: network changed: re-probing paths") })
    }

    @Test
    fun onlyAChangedNodeSetGivesALineAndAFailedPushSaysSo() {
        val set = "set-${System.nanoTime()}"
        val tz = TimeZone.getDefault().id
        assertEquals(
            "path signals: node set=$set tz=$tz region=$set — pushed tz=$tz smartRouting=$set -> set=\"$set\"",
            PathSignals.send(host.app, smartRouting = set, timezone = " "),
        )
        assertNull(PathSignals.send(host.app, smartRouting = set, timezone = "Europe/Berlin"))
        assertEquals(
            "path signals: not sent (Exception: unknown time zone Mars/Olympus)",
            PathSignals.send(host.app, smartRouting = "other", timezone = "Mars/Olympus"),
        )
    }
}
