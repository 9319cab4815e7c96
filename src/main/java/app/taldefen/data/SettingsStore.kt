/*
 * Holds the app's user settings in one StateFlow, loaded once from SharedPreferences by initialize
 * and then changed only through setters that route into update. Each update replaces the in-memory
 * value and writes every field back in one batch, so the prefs and the flow stay in step.
 * initialize must run before any setter or per-network lookup, because prefs() needs appContext.
 * Loading applies numbered migrations and validation, so a bad stored resolver, strategy id or
 * fake SNI falls back to a default. Probe marks live in one line-based string with parse and build
 * helpers here, while last-auto strategies sit under per-network keys outside the flow.
 */
package app.taldefen.data

import android.content.Context
import android.content.SharedPreferences
import app.taldefen.model.StrategyCatalog
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Persists user choices (mode, manual strategy, start-on-boot, DNS, byedpi
 *  command, QUIC dropping, fake SNI and probe marks) in plain SharedPreferences. */
object SettingsStore {

    private const val PREFS = "taldefen_settings"
    private const val KEY_AUTO = "auto_mode"
    private const val KEY_STRATEGY = "manual_strategy"
    private const val KEY_BOOT = "start_on_boot"
    private const val KEY_DNS = "dns_server"
    private const val KEY_CMD = "byedpi_cmd"
    private const val KEY_DROP_QUIC = "drop_quic"
    private const val KEY_FAKE_SNI = ""
    private const val KEY_PROBE = "probe_marks"
    private const val KEY_LAST_AUTO_PREFIX = "last_auto_" // + network key -> strategy id
    private const val KEY_REV = "prefs_rev"

    private lateinit var appContext: Context
    private val _settings = MutableStateFlow(UserSettings())
    val settings: StateFlow<UserSettings> = _settings.asStateFlow()

    fun initialize(context: Context) {
        // A second call returns early, so stored values are read and migrated only once per
        // process.
        if (::appContext.isInitialized) return
        appContext = context.applicationContext
        val p = prefs()
        var dns = p.getString(KEY_DNS, "system") ?: "system"
        var dropQuic = p.getBoolean(KEY_DROP_QUIC, false)
        var auto = p.getBoolean(KEY_AUTO, false)

        // prefs_rev 2: turn QUIC dropping off and reset a blank or "1.1.1.1"
        // resolver to "system".
        if (p.getInt(KEY_REV, 1) < 2) {
            if (dns.isBlank() || dns == "1.1.1.1") dns = "system"
            // The rev bump and the reset values are written in the same edit, so this migration
            // runs at most once; a missing rev counts as 1.
            p.edit().putInt(KEY_REV, 2).putBoolean(KEY_DROP_QUIC, false).putString(KEY_DNS, dns).apply()
            dropQuic = false
        }
        // prefs_rev 3: auto mode is switched off; users opt in to auto in Settings.
        if (p.getInt(KEY_REV, 1) < 3) {
            // Rev is read again here, so a store at rev 1 runs both migrations in one load and
            // ends at rev 3.
            p.edit().putInt(KEY_REV, 3).putBoolean(KEY_AUTO, false).apply()
            auto = false
        }
        // Reject a stored resolver that isn't "system" or an IP literal.
        if (dns != "system" && !isIpLiteral(dns)) dns = "system"

        // An id the catalog does not know falls back to bbd_default.
        val storedId = p.getString(KEY_STRATEGY, "bbd_default") ?: "bbd_default"
        // The whole value is set at once, so collectors see one loaded state; values corrected
        // here are not written back until the next update.
        _settings.value = UserSettings(
            autoMode = auto,
            manualStrategyId = if (StrategyCatalog.byId(storedId) != null) storedId else "bbd_default",
            startOnBoot = p.getBoolean(KEY_BOOT, false),
            dnsServer = dns,
            byedpiCommand = (p.getString(KEY_CMD, "") ?: "").trim().take(800),
            dropQuic = dropQuic,
            fakeSni = (p.getString(KEY_FAKE_SNI, "") ?: "").trim().takeIf { isHostname(it) } ?: "",
            probeMarks = p.getString(KEY_PROBE, "") ?: "",
        )
    }

    fun setAutoMode(value: Boolean) = update { it.copy(autoMode = value) }

    fun setManualStrategy(id: String) {
        // Unknown ids are ignored and the current choice is kept.
        if (StrategyCatalog.byId(id) == null) return
        update { it.copy(manualStrategyId = id) }
    }

    fun setStartOnBoot(value: Boolean) = update { it.copy(startOnBoot = value) }

    fun setByedpiCommand(value: String): Boolean {
        // Newlines become spaces and the result is capped at 800 chars, the same limit used on
        // load; for example "  -d 1\n-s 2 " is stored as "-d 1 -s 2".
        val v = value.trim().replace('\n', ' ').take(800)
        // Returns false without storing anything if a NUL char is present.
        if (v.any { it == '\u0000' }) return false
        update { it.copy(byedpiCommand = v) }
        return true
    }

    fun setDropQuic(value: Boolean) = update { it.copy(dropQuic = value) }

    fun updateMarkLatency(id: String, ms: Long) {
        // Rebuilds the marks from the stored string and changes the latency only on entries with
        // this id.
        val marks = parseProbeMarks(_settings.value.probeMarks).map {
            if (it.id == id) it.copy(latencyMs = ms) else it
        }
        // Nothing is written when no mark has this id, so this never adds a new mark.
        if (marks.any { it.id == id }) setProbeMarks(marks)
    }

    fun setProbeMarks(marks: List<ProbeMark>) {
        // Each mark becomes one five-field line, and a null latency leaves the last field empty,
        // as in "id|1|0|1|".
        val v = marks.joinToString("\n") { m ->
            "${m.id}|${if (m.video) 1 else 0}|${if (m.site) 1 else 0}" +
                "|${if (m.dnsOk) 1 else 0}|${m.latencyMs ?: ""}"
        }
        update { it.copy(probeMarks = v) }
    }

    fun parseProbeMarks(raw: String): List<ProbeMark> = raw.lineSequence().mapNotNull { line ->
        val p = line.split('|')
        // Lines with fewer than four fields are dropped, including the single empty line that a
        // blank string yields.
        if (p.size < 4) return@mapNotNull null
        // Marks for ids missing from the catalog are dropped here, so the next save leaves them
        // out.
        if (StrategyCatalog.byId(p[0]) == null) return@mapNotNull null
        val hasDns = p.size >= 5      // four-field entries carry no dns flag
        // For example "x|1|1|120" gives dnsOk true and latency 120, while "x|1|1|0|" gives dnsOk
        // false and a null latency.
        ProbeMark(
            id = p[0],
            video = p[1] == "1",
            site = p[2] == "1",
            dnsOk = if (hasDns) p[3] == "1" else true,
            latencyMs = (if (hasDns) p[4] else p[3]).toLongOrNull(),
        )
    }.toList()

    fun setFakeSni(value: String): Boolean {
        val v = value.trim()
        // An empty value is accepted and clears the fake SNI; any other value must pass
        // isHostname.
        if (v.isNotEmpty() && !isHostname(v)) return false
        update { it.copy(fakeSni = v) }
        return true
    }

    /** "system" = follow the network's DNS; otherwise must be an IP literal.
     *  Hostnames are rejected. */
    fun setDnsServer(value: String): Boolean {
        val v = value.trim()
        val ok = v == "system" || isIpLiteral(v)
        if (!ok) return false
        update { it.copy(dnsServer = v) }
        return true
    }

    private val IPV4 = Regex("""((25[0-5]|2[0-4]\d|1\d\d|[1-9]?\d)\.){3}(25[0-5]|2[0-4]\d|1\d\d|[1-9]?\d)""")
    /**
     * Only checks the character set; the group lengths are checked in isIpLiteral.
     */
    private val IPV6 = Regex("[0-9A-Fa-f:]+")

    fun isHostname(value: String): Boolean {
        val v = value.trim()
        // The total length must be 3 to 253, with no leading or trailing dot.
        if (v.length !in 3..253 || v.startsWith(".") || v.endsWith(".")) return false
        val labels = v.split('.')
        // At least one dot is required, so a single label such as localhost is rejected.
        if (labels.size < 2) return false
        // Each label is 1 to 63 letters, digits or hyphens and must not start or end with a
        // hyphen.
        return labels.all { it.length in 1..63 && it.first() != '-' && it.last() != '-'
            && it.all { c -> c.isLetterOrDigit() || c == '-' } }
    }

    fun isIpLiteral(value: String): Boolean {
        val v = value.trim()
        if (IPV4.matches(v)) return true
        // A value that is not dotted IPv4 needs a colon to be treated as IPv6.
        if (!v.contains(':')) return false
        if (!IPV6.matches(v)) return false
        // at most one "::"; every group on either side must be 1-4 hex digits
        val parts = v.split("::")
        // For example "fe80::1" splits into "fe80" and "1", both valid groups, while "::" splits
        // into two empty parts and passes.
        if (parts.size > 2) return false
        return parts.filter { it.isNotEmpty() }.all { part ->
            part.split(':').all { it.length in 1..4 && it.all { c -> c.isDigit() || c in 'a'..'f' || c in 'A'..'F' } }
        }
    }

    private fun update(block: (UserSettings) -> UserSettings) {
        // The new value is published before the write, so collectors see it even while the async
        // apply is still pending.
        _settings.value = block(_settings.value)
        val s = _settings.value
        // Every field is written on each update, not just the one that changed.
        prefs().edit()
            .putBoolean(KEY_AUTO, s.autoMode)
            .putString(KEY_STRATEGY, s.manualStrategyId)
            .putBoolean(KEY_BOOT, s.startOnBoot)
            .putString(KEY_DNS, s.dnsServer)
            .putString(KEY_CMD, s.byedpiCommand)
            .putBoolean(KEY_DROP_QUIC, s.dropQuic)
            .putString(KEY_FAKE_SNI, s.fakeSni)
            .putString(KEY_PROBE, s.probeMarks)
            .apply()
    }

    /** Last winning auto strategy for the given network ("last-known-good"),
     *  or null if unknown. */
    fun lastAutoStrategy(networkKey: String): String? =
        prefs().getString(KEY_LAST_AUTO_PREFIX + networkKey, null)

    fun saveLastAutoStrategy(networkKey: String, strategyId: String) {
        // Written straight to prefs and kept outside UserSettings, so it never appears in the
        // settings flow.
        prefs().edit().putString(KEY_LAST_AUTO_PREFIX + networkKey, strategyId).apply()
    }

    /**
     * Uses the caller's Context, so it can read the stored value before initialize has run; no
     * migration or validation is applied.
     */
    fun readStartOnBoot(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_BOOT, false)

    /**
     * Throws if initialize has not run, because appContext is lateinit.
     */
    private fun prefs(): SharedPreferences = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
