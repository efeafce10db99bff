package app.calrino.android.capacitor

import android.content.Intent

import app.calrino.android.Lines
import app.calrino.android.resolved
import app.calrino.android.startBackend
import app.calrino.android.until
import app.calrino.android.update.UpdateBus
import app.calrino.android.update.UpdateState

import host.Host

import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CalrinoUpdatePluginTest {
    private val host = Host(Lines()).start()
    private val events = host.listen("CalrinoUpdate", "updateStateChanged")

    @After
    fun tearDown() = host.close()

    private fun statuses() = events.answers.map { it.resolved().getString("status") }

    private fun state() = host.await("CalrinoUpdate", "getState").resolved()

    @Test
    fun checkDownloadAndInstallANewerRelease() {
        startBackend()
        host.await("CalrinoUpdate", "check")
        assertTrue(host.until { "available" in statuses() })
        assertEquals("1.1.9", state().getString("version"))
        // The page's events are conflated on the main thread; every step is on the bus.
        val steps = CopyOnWriteArrayList<UpdateState>()
        val watch = CoroutineScope(Dispatchers.Unconfined).launch { UpdateBus.state.collect { steps += it } }
        host.await("CalrinoUpdate", "download")
        assertTrue(host.until { "downloaded" in statuses() })
        watch.cancel()
        val progress = steps.filter { it.status == "downloading" }.map { it.progress }
        assertTrue(progress.toString(), progress.first() == 0 && progress.any { it in 1..99 } && progress.zipWithNext().all { (a, b) -> a <= b })
        assertEquals(131072L, File(host.app.cacheDir, "update/calrino-update.apk").length())
        host.await("CalrinoUpdate", "install")
        val installer = host.activities.single()
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertEquals("content://app.calrino.android.fileprovider/update/calrino-update.apk", installer.data.toString())
        assertEquals("installing", state().getString("status"))
    }

    @Test
    fun aReleaseThatIsNotNewerIsUpToDateAndNotDownloaded() {
        val data = File.createTempFile("release", ".json")
        data.writeText(File("stubs/backend/data.json").readText().replace("11900", "11801").replace("1.1.9", "1.1.8"))
        startBackend(data = data.path)
        host.await("CalrinoUpdate", "check")
        assertTrue(host.until { "up-to-date" in statuses() })
        assertEquals("1.1.8", state().getString("version"))
        host.await("CalrinoUpdate", "download")
        assertEquals("error", state().getString("status"))
        assertEquals("no update available", state().getString("message"))
    }
}
