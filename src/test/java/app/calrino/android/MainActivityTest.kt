package app.calrino.android

import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Looper

import host.Host

import java.time.Duration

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
import org.robolectric.util.ReflectionHelpers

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

    @Test
    fun theKeyboardPollBelowApi30EndsWithTheActivity() {
        val sdk = Build.VERSION.SDK_INT
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.Q)
        try {
            host
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        assertTrue(out.all.toString(), out.any("js document.documentElement.style.setProperty('--keyboard-height','0px');"))
        host.controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
    }
}
