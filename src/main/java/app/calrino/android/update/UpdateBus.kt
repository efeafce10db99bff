/*
 * Shares one update state process-wide: set replaces it, collectors observe state.
 */
package app.calrino.android.update

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object UpdateBus {
    private val _state = MutableStateFlow(UpdateState())
    val state: StateFlow<UpdateState> = _state.asStateFlow()
    /**
     * An equal data-class value does not re-notify collectors.
     */
    fun set(state: UpdateState) { _state.value = state }
}
