package app.calrino.android

import host.Host

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsWithTheFourPluginsLoaded() {
        val host = Host().start()
        for (id in listOf("CalrinoVpn", "CalrinoUpdate", "CalrinoDevice", "CalrinoShare")) {
            assertNotNull(id, host.bridge.getPlugin(id)?.instance)
        }
        assertEquals("disconnected", host.await("CalrinoVpn", "getState").getJSONObject("resolve").getString("state"))
    }
}
