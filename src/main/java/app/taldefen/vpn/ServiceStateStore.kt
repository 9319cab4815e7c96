/*
 * Process-wide StateFlow holding the latest TunnelState, which starts at the stopped default.
 */
package app.taldefen.vpn

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object ServiceStateStore {
    private val _state = MutableStateFlow(TunnelState())
    val state: StateFlow<TunnelState> = _state.asStateFlow()

    fun update(value: TunnelState) {
        // Setting a value equal to the current one emits nothing.
        _state.value = value
    }
}
