package app.calrino.android

import android.content.pm.ActivityInfo
import android.content.pm.PackageManager

import host.Host

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val out = Lines()
    private val host by lazy { Host(out).start() }

    @After
    fun tearDown() = host.close()

    @Test
    fun aTvIsForcedLandscape() {
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, host.activity.requestedOrientation)
    }

    @Test
    fun startsWithTheFourPluginsAndWritesInsetsIntoThePage() {
        for (id in listOf("CalrinoVpn", "CalrinoUpdate", "CalrinoDevice", "CalrinoShare")) {
            assertNotNull(id, host.bridge.getPlugin(id)?.instance)
        }
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, host.activity.requestedOrientation)
        host.insets(63, 40, 600, 2f)
        assertTrue(out.any(
            "js document.documentElement.style.setProperty('--sbi-top','32px');" +
                "document.documentElement.style.setProperty('--sbi-bottom','20px');" +
                "document.documentElement.style.setProperty('--keyboard-height','300px');",
        ))
        out.all.clear()
        host.pageLoaded()
        assertTrue(out.all.toString(), out.any("--sbi-top','32px'"))
    }

    @Test
    fun hardwareBackAsksThePageFirst() {
        host.back(pageHandles = true)
        assertTrue(out.any("js (function(){try{var f=window.__hcHardwareBack;"))
        assertFalse(out.any("task moved to back"))
        host.back()
        assertTrue(out.any("task moved to back"))
    }
}
