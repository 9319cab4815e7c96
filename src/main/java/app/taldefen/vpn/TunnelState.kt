/*
 * Immutable tunnel status; its defaults describe a stopped tunnel with no strategy or latency.
 */
package app.taldefen.vpn

data class TunnelState(
    val phase: TunnelPhase = TunnelPhase.STOPPED,
    val strategyId: String? = null,
    val strategyTitle: String? = null,
    val message: String = "Выключено",
    val latencyMs: Long? = null,
)
