package app.taldefen.vpn

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object ProbeStore {
    private val _state = MutableStateFlow(ProbeSnapshot())
    val state: StateFlow<ProbeSnapshot> = _state.asStateFlow()

    fun update(value: ProbeSnapshot) {
        _state.value = value
    }

    fun clear() {
        // Resets to the default snapshot: not running, no lines, empty message.
        _state.value = ProbeSnapshot()
    }
}
