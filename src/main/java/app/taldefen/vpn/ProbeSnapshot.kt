package app.taldefen.vpn

/** Снимок состояния проверки. */
data class ProbeSnapshot(
    val running: Boolean = false,
    val currentTitle: String? = null,
    val lines: List<ProbeLine> = emptyList(),
    val message: String = "",
)
