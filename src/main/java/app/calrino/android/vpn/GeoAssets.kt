package app.calrino.android.vpn

import android.content.Context
import android.util.Log

import java.io.File
import java.io.IOException

// Seeds the bundled geo rule-set assets into app storage.
object GeoAssets {
    /** Returns the on-disk geo directory, copying in every bundled .dat/.cache
     *  asset that is missing or empty. Already-present files are never touched.
     *  A failed copy of one file leaves the rest intact. */
    fun ensure(context: Context): File {
        val dir = File(context.filesDir, "geo").apply { mkdirs() }
        // If the asset listing fails, it is treated as an empty list, and only the directory is
        // returned.
        val bundled = runCatching { context.assets.list(ASSET_DIR)?.toList().orEmpty() }
            .getOrDefault(emptyList())
        bundled.filter { it.endsWith(".dat") || it.endsWith(".cache") }.forEach { name ->
            val dest = File(dir, name)
            if (dest.exists() && dest.length() > 0L) return@forEach
            // Copying into a temp file and renaming it means a partial copy never appears under
            // the final name. That partial file would otherwise be skipped by the check above on
            // later runs.
            val tmp = File(dir, "$name.tmp")
            runCatching {
                context.assets.open("$ASSET_DIR/$name").use { input ->
                    tmp.outputStream().use { out ->
                        input.copyTo(out)
                        // Syncs to disk before the rename, so the renamed file has its full
                        // contents.
                        out.fd.sync()
                    }
                }
                if (tmp.length() <= 0L) throw IOException("seeded $name is empty")
                if (!tmp.renameTo(dest)) throw IOException("rename $name into place failed")
                Log.i(TAG, "seeded geo asset $name (${dest.length()} bytes)")
            }.onFailure {
                tmp.delete()
                Log.w(TAG, "geo asset $name seed failed: ${it.message}")
            }
        }
        return dir
    }

    private const val ASSET_DIR = "geo"
    private const val TAG = "CalrinoVpn"
}
