package app.calrino.android.vpn

import android.app.ApplicationExitInfo
import android.content.ComponentCallbacks2
import android.content.Intent

import app.calrino.android.net.ApiException
import app.calrino.android.net.HelperMaterial

import java.io.IOException
import java.time.Duration

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class VpnRulesTest {
    @Test
    fun connectRequestCarriesHelperMaterialWholeOrNotAtAll() {
        val full = ConnectRequest("n", "cn", "", HelperMaterial("h", "r", 60, 600), "a,b", "[]")
        assertEquals(full, ConnectRequest.fromIntent(full.toIntent(Intent())))
        val half = Intent().putExtra("helper_token", "h").putExtra("expires_in", 60L)
        assertNull(ConnectRequest.fromIntent(half).material)
        assertEquals(ConnectRequest("", ""), ConnectRequest.fromIntent(null))
    }

    @Test
    fun vpnStatusRoundTripKeepsConnectedSinceAbsentOrSet() {
        val status = VpnStatus("reconnecting", "dial", "m", null, "n", 2, 10, 20, "tcp", 30)
        assertEquals(status, VpnStatus.fromIntent(status.toIntent()))
        assertEquals(5L, VpnStatus.fromIntent(status.copy(connectedSince = 5).toIntent()).connectedSince)
    }

    @Test
    fun theBusStampsConnectedSinceOnceAndKeepsTheNode() {
        VpnStateBus.update("connecting", activeNodeId = "n1")
        VpnStateBus.update("connected")
        val since = VpnStateBus.status.value.connectedSince
        assertNotNull(since)
        assertEquals("n1", VpnStateBus.status.value.activeNodeId)
        Thread.sleep(2)
        VpnStateBus.update("connected", retryAttempt = 1)
        assertEquals(since, VpnStateBus.status.value.connectedSince)
        VpnStateBus.update("reconnecting")
        assertNull(VpnStateBus.status.value.connectedSince)
        assertEquals(0, VpnStateBus.status.value.retryAttempt)
    }

    @Test
    fun persistedStateAgesFromItsLastWrite() {
        val context = RuntimeEnvironment.getApplication()
        assertEquals(Long.MAX_VALUE, VpnStatePersist.ageMs(context))
        VpnStatePersist.write(context, VpnStatus("connected", connectedSince = 9))
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500))
        assertEquals(1500L, VpnStatePersist.ageMs(context))
        assertEquals(VpnStatus("connected", connectedSince = 9), VpnStatePersist.read(context))
    }

    @Test
    fun retryPacingSpreadsAndFloorsBusyDelays() {
        assertEquals(500L, RetryPacing.delayMs(1000, busy = false, random = 0.0))
        assertEquals(1499L, RetryPacing.delayMs(1000, busy = false, random = 0.999))
        assertEquals(30_000L, RetryPacing.delayMs(1000, busy = true, random = 0.0))
        assertEquals(60_000L, RetryPacing.delayMs(40_000, busy = true, random = 1.0))
    }

    @Test
    fun backendBusyIsFoundAlongTheCauseChain() {
        val wrapped = IOException("x", IOException("y", ApiException("HTTP_503", 503, "m")))
        assertTrue(RetryPacing.isBackendBusy(wrapped))
        assertFalse(RetryPacing.isBackendBusy(ApiException("NODE_DOWN", 503, "m")))
        assertTrue(RetryPacing.isBackendBusy(ApiException("X", 429, "m")))
        assertTrue(RetryPacing.isBusyMessage("provision: backend HTTP 502: upstream"))
        assertFalse(RetryPacing.isBusyMessage("provision: backend HTTP 503: {\"code\":\"NODE_DOWN\"}"))
        assertTrue(RetryPacing.isBusyMessage("\"code\" backend HTTP 504: timeout"))
        assertTrue(RetryPacing.isBusyMessage("SERVER_OVERLOADED"))
        assertFalse(RetryPacing.isBusyMessage("HTTP 503"))
    }

    @Test
    fun reprovisionScheduleDoublesCapsAndIgnoresStaleAttempts() {
        val schedule = ReprovisionSchedule(1000, 3000) { 0.5 }
        val first = schedule.begin(0)!!
        assertNull(schedule.begin(999))
        assertEquals(1000L, first.stepMs)
        assertEquals(2000L, schedule.begin(1000)!!.stepMs)
        assertEquals(3000L, schedule.begin(5000)!!.stepMs)
        assertEquals(3000L, schedule.currentStepMs)
        assertEquals(1000L, schedule.failed(first, 10_000, busy = false))
        assertEquals(11_000L, schedule.nextAttemptAt)
        schedule.reset()
        assertNull(schedule.failed(first, 20_000, busy = false))
        assertEquals(0L, schedule.nextAttemptAt)
    }

    @Test
    fun ownTunVerdict() {
        assertFalse(VpnConflict.isOwnTun(0, ownedByUs = true, foreignCarriesUs = false))
        assertTrue(VpnConflict.isOwnTun(1, ownedByUs = true, foreignCarriesUs = true))
        assertTrue(VpnConflict.isOwnTun(1, ownedByUs = false, foreignCarriesUs = false))
        assertFalse(VpnConflict.isOwnTun(1, ownedByUs = false, foreignCarriesUs = true))
    }

    @Test
    fun markerAndSystemCodesReadAsNames() {
        assertEquals(mapOf("a" to "1", "b" to "", "c" to "x=y"), markerFields("a=1 b= =x d c=x=y"))
        assertEquals("low-memory(3)", exitReasonName(ApplicationExitInfo.REASON_LOW_MEMORY))
        assertEquals("unknown(99)", exitReasonName(99))
        assertEquals("cached", importanceName(400))
        assertEquals("?", importanceName(250))
        assertEquals("running-critical", trimLevelName(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL))
        assertEquals("?", trimLevelName(11))
    }
}
