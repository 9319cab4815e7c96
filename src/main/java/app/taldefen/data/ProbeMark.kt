package app.taldefen.data

/** Result of a manual probe for one strategy, kept in UserSettings.probeMarks. */
data class ProbeMark(
    val id: String,
    val video: Boolean,
    val site: Boolean,
    val dnsOk: Boolean,
    val latencyMs: Long?,
)
