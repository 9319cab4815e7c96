package app.taldefen.vpn

import app.taldefen.engine.HealthChecker

/** Строка результата проверки. */
data class ProbeLine(
    val id: String,
    val title: String,
    val opened: Boolean?,
    val passed: Int,
    val total: Int,
    val latencyMs: Long?,
    val hits: List<HealthChecker.Hit>,
    val dnsOk: Boolean = true,
)
