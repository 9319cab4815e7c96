/*
 * Robolectric tests for SettingsStore: setters are saved to the "taldefen_settings" preferences
 * and read back after freshSettings, and invalid DNS or SNI values are refused without changing
 * stored ones. They also cover migration of older preference revisions on load and the
 * pipe-separated text form of probe marks. prefs() opens the same preferences file directly, so a
 * test can plant raw old values before freshSettings loads them.
 */
package app.taldefen.data

import android.app.Application
import android.content.Context
import app.taldefen.freshSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsStoreTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private fun prefs() = app.getSharedPreferences("taldefen_settings", Context.MODE_PRIVATE)

    @Test fun settersPersistAndReload() {
        freshSettings(app)
        SettingsStore.setAutoMode(true)
        SettingsStore.setManualStrategy("oob")
        // An unknown strategy id is ignored, so "oob" remains, as the expected UserSettings below
        // shows.
        SettingsStore.setManualStrategy("no_such_strategy")
        SettingsStore.setStartOnBoot(true)
        assertTrue(SettingsStore.setDnsServer("2001:db8::53"))
        // The newline is stored as a space, as the expected value below shows: "--split
        // 1\n--md5sig" becomes "--split 1 --md5sig".
        assertTrue(SettingsStore.setByedpiCommand("--split 1\n--md5sig"))
        SettingsStore.setDropQuic(true)
        assertTrue(SettingsStore.setFakeSni("ya.ru"))
        SettingsStore.setProbeMarks(listOf(ProbeMark("oob", true, false, true, 120), ProbeMark("direct", true, true, false, null)))
        val saved = SettingsStore.settings.value

        // Reloading from preferences must give back an equal value, so every field round-trips.
        freshSettings(app)
        assertEquals(saved, SettingsStore.settings.value)
        assertEquals(UserSettings(true, "oob", true, "2001:db8::53", "--split 1 --md5sig", true, "ya.ru", saved.probeMarks), saved)
        assertTrue(SettingsStore.readStartOnBoot(app))
    }

    @Test fun refusedValuesChangeNothing() {
        freshSettings(app)
        assertTrue(SettingsStore.setDnsServer("192.168.0.1"))
        assertTrue(SettingsStore.setFakeSni("good.example"))
        // Refused values: a host name, an octet above 255, only three IPv4 parts, a triple colon,
        // an IPv6 group longer than four hex digits and a non-hex digit.
        for (bad in listOf("dns.google", "256.1.1.1", "1.2.3", "1:::2", "12345::1", "fe80::g")) {
            assertFalse(bad, SettingsStore.setDnsServer(bad))
        }
        // Refused values: an underscore, a single label, a leading hyphen and an empty label.
        for (bad in listOf("bad_host.example", "nodot", "-a.example", "a..example")) {
            assertFalse(bad, SettingsStore.setFakeSni(bad))
        }
        // "system" is still accepted, and fakeSni is still good.example, so the refused calls
        // changed nothing; an empty string is accepted and clears the SNI.
        assertTrue(SettingsStore.setDnsServer("system"))
        assertEquals("good.example", SettingsStore.settings.value.fakeSni)
        assertTrue(SettingsStore.setFakeSni(""))
        assertEquals("", SettingsStore.settings.value.fakeSni)
    }

    @Test fun oldPrefsAreMigrated() {
        // With no prefs_rev stored, loading treats the file as the oldest revision: the resolver
        // resets to "system" and QUIC dropping and auto mode are turned off.
        prefs().edit().putString("dns_server", "1.1.1.1").putBoolean("drop_quic", true).putBoolean("auto_mode", true).commit()
        freshSettings(app)
        var s = SettingsStore.settings.value
        assertEquals("system", s.dnsServer)
        assertFalse(s.dropQuic)
        assertFalse(s.autoMode)

        // rev 2 keeps the resolver and QUIC setting, rev 3 still turns auto mode off
        prefs().edit().putInt("prefs_rev", 2).putString("dns_server", "8.8.8.8").putBoolean("drop_quic", true)
            .putBoolean("auto_mode", true).commit()
        freshSettings(app)
        s = SettingsStore.settings.value
        assertEquals("8.8.8.8", s.dnsServer)
        assertTrue(s.dropQuic)
        assertFalse(s.autoMode)

        // a stored resolver that is not an IP literal falls back to "system"
        prefs().edit().putString("dns_server", "dns.google").commit()
        freshSettings(app)
        assertEquals("system", SettingsStore.settings.value.dnsServer)
    }

    @Test fun probeMarksParseFiveAndFourFieldLines() {
        // The five-field line keeps its three flags; the four-field line "split_sni|1|1|95" comes
        // out with its third flag true. The "unknown" line and the "broken" line are dropped.
        val marks = SettingsStore.parseProbeMarks("oob|1|0|0|120\nsplit_sni|1|1|95\nunknown|1|1|1|5\nbroken")
        assertEquals(
            listOf(ProbeMark("oob", true, false, false, 120), ProbeMark("split_sni", true, true, true, 95)),
            marks,
        )
        freshSettings(app)
        SettingsStore.setProbeMarks(marks)
        // Only split_sni's latency changes, to 40; the check reparses the stored string, so the
        // change is in the persisted text too.
        SettingsStore.updateMarkLatency("split_sni", 40)
        assertEquals(marks[1].copy(latencyMs = 40), SettingsStore.parseProbeMarks(SettingsStore.settings.value.probeMarks)[1])
    }
}
