package app.calrino.android.capacitor

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.util.Base64

import app.calrino.android.Lines
import app.calrino.android.rejection
import app.calrino.android.resolved

import host.Host

import java.io.File
import java.util.UUID

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CalrinoDeviceAndSharePluginTest {
    private val host = Host(Lines()).start()

    @After
    fun tearDown() = host.close()

    private fun stableId(androidId: String): JSONObject {
        Settings.Secure.putString(host.app.contentResolver, Settings.Secure.ANDROID_ID, androidId)
        return host.await("CalrinoDevice", "getStableId")
    }

    @Test
    fun stableIdIsAUuidV4DerivedFromAndroidId() {
        val id = UUID.fromString(stableId("9774d56d682e549c").resolved().getString("id"))
        assertEquals(4, id.version())
        assertEquals(2, id.variant())
        assertEquals(id.toString(), stableId(" 9774d56d682e549c ").resolved().getString("id"))
        assertTrue(id.toString() != stableId("9774d56d682e549d").resolved().getString("id"))
        assertEquals("ANDROID_ID_UNAVAILABLE", stableId("  ").rejection())
    }

    @Test
    fun shareImageWritesThePngAndStartsTheChooser() {
        val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte())
        val options = JSONObject().put("base64", Base64.encodeToString(png, Base64.NO_WRAP))
            .put("fileName", "../../poster.png").put("text", "join me")
        assertTrue(host.await("CalrinoShare", "shareImage", options.toString()).has("resolve"))
        val file = File(host.app.cacheDir, "share/poster.png")
        assertArrayEquals(png, file.readBytes())
        val chooser = host.activities.single()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("content://app.calrino.android.fileprovider/share/poster.png",
            send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java).toString())
        assertEquals("join me", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun shareImageRejectsMissingAndUnreadableImages() {
        assertEquals("SHARE_NO_IMAGE", host.await("CalrinoShare", "shareImage", """{"base64":""}""").rejection())
        assertEquals("SHARE_WRITE_FAILED", host.await("CalrinoShare", "shareImage", """{"base64":"A"}""").rejection())
    }
}
