package app.calrino.android.capacitor

import android.content.ClipData
import android.content.Intent
import android.util.Base64

import androidx.core.content.FileProvider

import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

import java.io.File

/**
 * Shares a generated image (e.g. the invite poster) via the Android system share sheet.
 *
 * The web layer hands us base64 PNG bytes; we write them to the app cache and launch a stock
 * `ACTION_SEND` chooser through a `FileProvider` content:// URI. Resolves once the chooser is
 * launched.
 */
@CapacitorPlugin(name = "CalrinoShare")
class CalrinoSharePlugin : Plugin() {

    @PluginMethod
    fun shareImage(call: PluginCall) {
        val base64 = call.getString("base64")
        if (base64.isNullOrEmpty()) {
            call.reject("SHARE_NO_IMAGE")
            return
        }
        // Keep only the last path segment of the caller-supplied name so it can't point outside
        // the share dir.
        val fileName = File(call.getString("fileName") ?: DEFAULT_FILE_NAME).name
            .ifEmpty { DEFAULT_FILE_NAME }
        val text = call.getString("text")

        // Bad base64 or a failed write both reject with SHARE_WRITE_FAILED. A repeated file name
        // overwrites the earlier file in the share dir.
        val file: File = try {
            val bytes = Base64.decode(base64, Base64.DEFAULT)
            val dir = File(context.cacheDir, SHARE_DIR).apply { mkdirs() }
            File(dir, fileName).also { it.writeBytes(bytes) }
        } catch (e: Exception) {
            call.reject("SHARE_WRITE_FAILED", e)
            return
        }

        try {
            // The authority must match a FileProvider declared with this suffix. A file outside
            // its configured paths throws, which is reported as SHARE_UNAVAILABLE.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "image/png"
                putExtra(Intent.EXTRA_STREAM, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // Mirror the stream into ClipData so the read-URI grant above covers it.
                clipData = ClipData.newRawUri(null, uri)
                // The text extra is optional and only added when non-empty.
                if (!text.isNullOrEmpty()) putExtra(Intent.EXTRA_TEXT, text)
            }
            // The chooser is the intent actually started, so it carries the read grant too.
            val chooser = Intent.createChooser(send, null)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            activity.startActivity(chooser)
            call.resolve()
        } catch (e: Exception) {
            call.reject("SHARE_UNAVAILABLE", e)
        }
    }

    private companion object {
        const val SHARE_DIR = "share"
        const val DEFAULT_FILE_NAME = "calrino-invite.png"
    }
}
