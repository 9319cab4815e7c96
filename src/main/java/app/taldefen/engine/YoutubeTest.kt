package app.taldefen.engine

import android.content.Context
import app.taldefen.data.ProbeMark
import app.taldefen.data.SettingsStore
import app.taldefen.model.StrategyCatalog
import app.taldefen.vpn.FlowVpnService
import app.taldefen.vpn.ProbeSnapshot
import app.taldefen.vpn.ProbeStore
import app.taldefen.vpn.ServiceStateStore
import app.taldefen.vpn.TunnelPhase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Application-scoped YouTube strategy probe.
 */
object YoutubeTest {
    /**
     * The SupervisorJob keeps one failed or cancelled probe from cancelling the scope, so later
     * start calls can still launch on it, and Dispatchers.IO keeps the probe off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Only the offline probe is stored here, because the tunnel path in start never sets it, so
     * cancel can only stop that probe through this field.
     */
    private var job: Job? = null

    fun start(context: Context) {
        // A probe already shown as running in ProbeStore, from either path, blocks a second start.
        if (ProbeStore.state.value.running) return
        val appContext = context.applicationContext
        // A tunnel in CONNECTED or SELECTING hands the probe to the VPN service. Any other phase
        // runs it here, and the job check stops a second launch before ProbeStore reports running.
        if (ServiceStateStore.state.value.phase == TunnelPhase.CONNECTED ||
            ServiceStateStore.state.value.phase == TunnelPhase.SELECTING
        ) {
            // Route the probe through the running tunnel.
            FlowVpnService.testYoutube(appContext)
        } else if (job?.isActive != true) {
            job = scope.launch { runOffline(appContext) }
        }
    }

    fun cancel() {
        job?.cancel()
        // Clearing the field lets the next start launch even while the cancelled coroutine is
        // still finishing.
        job = null
        // The snapshot is replaced only when a probe was reported running, so an idle status
        // message stays as it is.
        if (ProbeStore.state.value.running) {
            ProbeStore.update(ProbeSnapshot(running = false, message = "Проверка прервана"))
        }
    }

    private suspend fun runOffline(context: Context) {
        // The "custom" strategy is tested only when a byedpi command is set, while every other
        // catalog entry is always kept.
        val strategies = StrategyCatalog.all.filter {
            it.id != "custom" || SettingsStore.settings.value.byedpiCommand.isNotBlank()
        }
        // An empty list starts nothing and leaves ProbeStore unchanged.
        val first = strategies.firstOrNull() ?: return
        // The first strategy starts the proxy whose handle AutoStrategyManager needs. A null
        // result reports failure before any marks are cleared.
        val byedpi = LocalProxy.start(first) ?: run {
            ProbeStore.update(ProbeSnapshot(running = false, message = "Проверка не запустилась"))
            return
        }
        ProbeStore.update(
            ProbeSnapshot(
                running = true,
                message = "Проверка 1 из ${strategies.size}",
            ),
        )
        try {
            // Old marks are cleared so only this run's results show, and each progress step then
            // republishes the opened trials.
            SettingsStore.setProbeMarks(emptyList())
            val manager = AutoStrategyManager(context, byedpi)
            // A non-null current strategy is about to start: with 3 done out of 10 this shows
            // "Проверка 4 из 10"; null means a summary.
            val trials = manager.testAll(
                onProgress = { done, current ->
                    val opened = done.count { it.opened }
                    ProbeStore.update(
                        ProbeSnapshot(
                            running = true,
                            currentTitle = current?.title,
                            message = if (current != null) {
                                "Проверка ${done.size + 1} из ${strategies.size}"
                            } else {
                                "Проверено ${done.size} из ${strategies.size} · рабочих $opened"
                            },
                        ),
                    )
                    SettingsStore.setProbeMarks(
                        done.filter { it.opened }.map { it.toMark() },
                    )
                },
            )
            val openedCount = trials.count { it.opened }
            // Only trials that opened become marks.
            SettingsStore.setProbeMarks(trials.filter { it.opened }.map { it.toMark() })
            ProbeStore.update(
                ProbeSnapshot(
                    running = false,
                    message = if (openedCount > 0) {
                        "Готово. Рабочих: $openedCount"
                    } else {
                        "Ничего не нашли"
                    },
                ),
            )
            // Restore the strategy selected by the user.
            StrategyCatalog.byId(SettingsStore.settings.value.manualStrategyId)?.let {
                // The result is ignored, and a saved id that matches no strategy restarts nothing.
                LocalProxy.start(it)
            }
        } catch (_: Throwable) {
            // Any throwable ends here with running set to false, so the UI stops showing a probe
            // in progress.
            ProbeStore.update(ProbeSnapshot(running = false, message = "Проверка прервалась"))
        }
    }

    /**
     * Only the id, opened flag and latency come from the trial, while the other two arguments are
     * fixed at false and true.
     */
    private fun AutoStrategyManager.Trial.toMark() =
        ProbeMark(strategy.id, opened, false, true, latencyMs)
}
