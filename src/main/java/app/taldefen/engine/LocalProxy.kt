/*
 * Holds one shared local server, created lazily under a lock and reused across calls. start
 * refuses while the tunnel is connected or in transition. It reuses the server if it already runs
 * the requested strategy, and otherwise asks it to switch. stop shuts the server down and clears
 * it, so the next start builds a fresh one.
 */
package app.taldefen.engine

import app.taldefen.model.DpiStrategy
import app.taldefen.vpn.ServiceStateStore
import app.taldefen.vpn.TunnelPhase

/** Единый локальный сервис для временных тестов вне активного туннеля. */
object LocalProxy {
    private var server: ByeDpiServer? = null
    private val lock = Any()

    fun start(strategy: DpiStrategy): ByeDpiServer? = synchronized(lock) {
        val phase = ServiceStateStore.state.value.phase
        // В CONNECTED и переходных фазах локальный сервис не запускается.
        if (phase == TunnelPhase.CONNECTED || phase == TunnelPhase.STARTING || phase == TunnelPhase.SELECTING) {
            return@synchronized null
        }
        val current = server
        when {
            current == null -> {
                val created = ByeDpiServer(strategy)
                // A failed start leaves server null, so the next call tries again.
                val started = runCatching { created.start() }.isSuccess
                if (!started) return@synchronized null
                server = created
                created
            }
            current.currentStrategy().id == strategy.id && current.isRunning() -> current
            // If the switch fails, null is returned but the old server stays stored.
            current.setStrategy(strategy) -> current
            else -> null
        }
    }
    fun stop() = synchronized(lock) {
        server?.stop()
        server = null
    }
}
