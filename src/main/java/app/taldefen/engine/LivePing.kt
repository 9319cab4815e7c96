/*
 * Measures the latency of one strategy on demand and publishes the latest result as a state flow.
 * tick moves the work to the IO dispatcher. It skips the run when a probe is running, the id is
 * unknown, or the tunnel is starting or selecting. When connected, it pings through the tunnel
 * only if that tunnel uses the same strategy; otherwise it pings through the local proxy. A
 * skipped run emits nothing, so state keeps the previous sample.
 */
package app.taldefen.engine

import app.taldefen.data.SettingsStore
import app.taldefen.model.StrategyCatalog
import app.taldefen.vpn.ProbeStore
import app.taldefen.vpn.ServiceStateStore
import app.taldefen.vpn.TunnelPhase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/**
 * Актуальный пинг выбранной стратегии.
 */
object LivePing {

    /**
     * ms is null exactly when alive is false, since both come from the same ping result.
     */
    data class Sample(val id: String, val alive: Boolean, val ms: Long?)

    /**
     * Stays null until the first measurement completes.
     */
    private val _state = MutableStateFlow<Sample?>(null)
    val state: StateFlow<Sample?> = _state.asStateFlow()

    suspend fun tick(id: String) {
        withContext(Dispatchers.IO) { tickBlocking(id) }
    }

    private suspend fun tickBlocking(id: String) {
        // Во время подбора стратегии замер не выполняется.
        if (ProbeStore.state.value.running) return
        val strategy = StrategyCatalog.byId(id) ?: return
        val phase = ServiceStateStore.state.value.phase
        if (phase == TunnelPhase.STARTING || phase == TunnelPhase.SELECTING) return
        val ms = if (phase == TunnelPhase.CONNECTED) {
            // Если пользователь уже переключил выбор, старый DPI-сервис нельзя измерить как новую стратегию.
            if (ServiceStateStore.state.value.strategyId != id) return
            HealthChecker().videoPing(1500L)
        } else {
            // If the local service cannot be started or switched, the tick ends without a sample.
            LocalProxy.start(strategy) ?: return
            HealthChecker().videoPing(1500L)
        }
        // Only a successful ping updates the stored latency, but a failed one still publishes a
        // sample with alive false.
        ms?.let { SettingsStore.updateMarkLatency(id, it) }
        _state.value = Sample(id, ms != null, ms)
    }
}
