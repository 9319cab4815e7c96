package app.taldefen.data

/** Persisted user choices. */
data class UserSettings(
    val autoMode: Boolean = false,
    val manualStrategyId: String = "bbd_default",
    val startOnBoot: Boolean = false,
    val dnsServer: String = "system",
    val byedpiCommand: String = "",
    val dropQuic: Boolean = false,
    val fakeSni: String = "",
    // Per-strategy manual-probe marks, one entry per line: "id|video|site|dnsOk|latencyMs".
    val probeMarks: String = "",
)
