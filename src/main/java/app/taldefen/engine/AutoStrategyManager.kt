package app.taldefen.engine

import android.content.Context
import app.taldefen.data.SettingsStore
import app.taldefen.model.DpiStrategy
import app.taldefen.model.StrategyCatalog
import kotlinx.coroutines.delay

/**
 * "Honest" strategy switching: instead of swapping strategies on a timer, we
 * actually TEST them. A strategy is only kept if after applying it we can load
 * the video CDN manifest in <2s — i.e. the stream the user wants really opens.
 */
class AutoStrategyManager(
    private val context: Context,
    private val server: ByeDpiServer,
    private val checker: HealthChecker = HealthChecker(),
) {
    data class Trial(
        val strategy: DpiStrategy,
        val passed: Int,
        val total: Int,
        val latencyMs: Long?,
        val hits: List<HealthChecker.Hit>,
        val dnsOk: Boolean,
    ) { val opened: Boolean get() = hits.any { it.role == HealthChecker.Role.VIDEO && it.ok } }

    data class Selection(
        val strategy: DpiStrategy,
        val latencyMs: Long?,
        val passed: Int,
        val total: Int,
    )

    /**
     * Find ANY working strategy and stop. We test the most-likely candidates
     * first: the user's custom command (if any), the remembered winner for this
     * network, the currently loaded one, then the auto candidates. Testing every
     * strategy is left to testAll().
     */
    suspend fun selectBest(onTrying: (DpiStrategy) -> Unit = {}): Selection? {
        val original = server.currentStrategy()
        val settings = SettingsStore.settings.value
        val netKey = NetworkFingerprint.key(context)
        val remembered = SettingsStore.lastAutoStrategy(netKey)

        // Candidates are deduplicated by id so each strategy is probed at most once, in priority
        // order. "custom" goes first only when a command is set.
        val ordered = buildList {
            if (settings.byedpiCommand.isNotBlank()) StrategyCatalog.byId("custom")?.let { add(it) }
            // A remembered id that the catalog no longer knows gives null and is skipped.
            StrategyCatalog.byId(remembered)?.let { if (none { s -> s.id == it.id }) add(it) }
            // Try the currently loaded strategy early.
            if (none { it.id == original.id }) add(original)
            // Then the auto-candidate set, in catalog order.
            StrategyCatalog.autoCandidates.forEach { if (none { s -> s.id == it.id }) add(it) }
        }

        for (strategy in ordered) {
            onTrying(strategy)
            // A strategy that fails to apply is skipped without being probed.
            if (!server.setStrategy(strategy)) continue
            delay(80) // let the engine settle after the switch
            val latencyMs = checker.videoPing(timeoutMs = 2000)
            if (latencyMs != null) {
                // Found one that opens the stream. Keep it loaded; don't test further.
                SettingsStore.saveLastAutoStrategy(netKey, strategy.id)
                // The latency comes from the single video probe, so passed/total is always 1/1.
                return Selection(strategy, latencyMs, 1, 1)
            }
        }
        // Nothing worked: restore the original strategy.
        server.setStrategy(original)
        return null
    }

    /** Cheap health tick: whether the video CDN answers with the current strategy. */
    suspend fun currentHealthy(): Boolean = checker.videoPing(timeoutMs = 2000) != null

    /** Test EVERY strategy; report each one's result. Restores the original strategy afterwards. */
    suspend fun testAll(
        onProgress: (List<Trial>, current: DpiStrategy?) -> Unit,
    ): List<Trial> {
        val original = server.currentStrategy()
        val trials = mutableListOf<Trial>()
        // "custom" is excluded when no command is set.
        val candidates = StrategyCatalog.all.filterNot {
            it.id == "custom" && SettingsStore.settings.value.byedpiCommand.isBlank()
        }
        for (strategy in candidates) {
            // Progress is reported twice per strategy: once before the probe with the strategy
            // being tested, and once after with null.
            onProgress(trials.toList(), strategy)
            val applied = server.setStrategy(strategy)
            if (applied) delay(60)
            // A strategy that fails to apply is recorded as a failed trial with no latency.
            val hit = if (applied) checker.videoPing(timeoutMs = 1600) else null
            trials += Trial(
                strategy = strategy,
                passed = if (hit != null) 1 else 0,
                total = 1,
                latencyMs = hit,
                hits = listOf(
                    HealthChecker.Hit(
                        "manifest.googlevideo.com", "видео",
                        HealthChecker.Role.VIDEO, hit != null, hit,
                    ),
                ),
                dnsOk = true,
            )
            onProgress(trials.toList(), null)
        }
        // The original is restored so the last tested strategy does not stay active.
        server.setStrategy(original)
        return trials
    }
}
