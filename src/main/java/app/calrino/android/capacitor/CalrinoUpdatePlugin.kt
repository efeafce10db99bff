/*
 * Connects the WebView to the native updater: load starts a main-thread coroutine that turns each
 * UpdateBus.state value it collects into an "updateStateChanged" event, check and download run
 * Updater calls in that scope and resolve once they return, and install and getState answer at
 * once. Before load sets the scope, check and download reject with "plugin not loaded".
 */
package app.calrino.android.capacitor

import app.calrino.android.update.UpdateBus
import app.calrino.android.update.UpdateState
import app.calrino.android.update.Updater

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Bridges the native Updater to the JS web layer: exposes check/download/install commands and
 * streams UpdateState changes as Capacitor events so the WebView can render download progress.
 */
@CapacitorPlugin(name = "CalrinoUpdate")
class CalrinoUpdatePlugin : Plugin() {

    private var collectJob: Job? = null
    private var scope: CoroutineScope? = null

    override fun load() {
        val s = CoroutineScope(Dispatchers.Main)
        scope = s
        collectJob = s.launch {
            UpdateBus.state.collect { notifyListeners("updateStateChanged", toJS(it)) }
        }
    }

    override fun handleOnDestroy() {
        collectJob?.cancel()
        // Cancelling the scope also stops check or download coroutines still running in it.
        scope?.cancel()
        super.handleOnDestroy()
    }

    @PluginMethod
    fun check(call: PluginCall) {
        // This early exit compiles because reject returns Unit, which matches the method's return
        // type.
        val s = scope ?: return call.reject("plugin not loaded")
        s.launch {
            Updater.check(context)
            // The promise resolves with no data; the result reaches JS through the state events.
            call.resolve()
        }
    }

    @PluginMethod
    fun download(call: PluginCall) {
        val s = scope ?: return call.reject("plugin not loaded")
        s.launch {
            Updater.download(context)
            call.resolve()
        }
    }

    @PluginMethod
    fun install(call: PluginCall) {
        Updater.install(context)
        call.resolve()
    }

    @PluginMethod
    fun getState(call: PluginCall) {
        call.resolve(toJS(UpdateBus.state.value))
    }

    /**
     * getState and the events share this mapping, so JS sees the same four fields from both.
     */
    private fun toJS(state: UpdateState): JSObject = JSObject().apply {
        put("status", state.status)
        put("version", state.version)
        put("progress", state.progress)
        put("message", state.message)
    }
}
