/*
 * Gives the WebView a device identifier that does not reveal ANDROID_ID itself: getStableId reads
 * the secure setting, rejects when it is missing, and otherwise resolves { id } with the UUID
 * string that stableUuidV4 derives from it, so a given ANDROID_ID always yields the same id.
 */
package app.calrino.android.capacitor

import android.provider.Settings

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

import java.security.MessageDigest
import java.util.UUID

/**
 * 提供稳定的 Android 设备 ID。
 *
 * 用 Settings.Secure.ANDROID_ID 派生：把它散列成 UUID v4 样式，不暴露原始硬件标识。
 */
@CapacitorPlugin(name = "CalrinoDevice")
class CalrinoDevicePlugin : Plugin() {

    @PluginMethod
    fun getStableId(call: PluginCall) {
        val androidId = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID,
        )?.trim().orEmpty()

        // A null setting becomes "" through orEmpty, and a whitespace-only one becomes "" through
        // trim, so both cases reject here.
        if (androidId.isEmpty()) {
            call.reject("ANDROID_ID_UNAVAILABLE")
            return
        }

        val out = JSObject()
        out.put("id", stableUuidV4(androidId))
        call.resolve(out)
    }

    /** ANDROID_ID → SHA-256 → 前 16 字节 → UUID v4 字符串。 */
    private fun stableUuidV4(androidId: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(androidId.toByteArray(Charsets.UTF_8))

        // 设置 version=4（byte 6 高 4 位为 0100）与 variant=10（byte 8 高 2 位为 10）。
        digest[6] = ((digest[6].toInt() and 0x0F) or 0x40).toByte()
        // The first 16 hash bytes give 128 bits, and 6 of them are now fixed, so 122 bits still
        // come from the hash.
        digest[8] = ((digest[8].toInt() and 0x3F) or 0x80).toByte()

        var msb = 0L
        var lsb = 0L
        for (i in 0 until 8) {
            // The 0xFF mask stops sign extension: byte 0x80 is -128, and without the mask it would
            // set every high bit of msb.
            msb = (msb shl 8) or (digest[i].toLong() and 0xFF)
        }
        for (i in 8 until 16) {
            lsb = (lsb shl 8) or (digest[i].toLong() and 0xFF)
        }
        return UUID(msb, lsb).toString()
    }
}
