/*
 * Hosts the single Compose screen that shows and drives the tunnel. MainScreen collects four
 * StateFlows (tunnel state, settings, probe progress, live ping) and redraws on each change, while
 * its buttons and cards act only through FlowVpnService, YoutubeTest and SettingsStore.
 * SettingsStore is initialized in onCreate before setContent, because the first composition
 * already reads its settings flow. Turning the tunnel on goes through connect, which first asks
 * for VPN consent when the system has none on record.
 */
package app.taldefen

import android.net.VpnService
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.taldefen.data.SettingsStore
import app.taldefen.engine.LivePing
import app.taldefen.engine.YoutubeTest
import app.taldefen.model.StrategyCatalog
import app.taldefen.ui.TaldeFenTheme
import app.taldefen.vpn.FlowVpnService
import app.taldefen.vpn.ProbeStore
import app.taldefen.vpn.ServiceStateStore
import app.taldefen.vpn.TunnelPhase
import kotlinx.coroutines.delay

class MainActivity : ComponentActivity() {

    /**
     * Registered as a property initializer because the Activity Result API requires registration
     * before the activity reaches STARTED; any result other than RESULT_OK, such as a declined
     * dialog, leaves the tunnel off.
     */
    private val vpnConsent = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == RESULT_OK) FlowVpnService.start(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SettingsStore.initialize(this)
        setContent {
            TaldeFenTheme {
                Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) { MainScreen() }
            }
        }
    }

    private fun connect() {
        // VpnService.prepare returns null when this app already holds VPN consent, so the service
        // starts at once; otherwise it returns the system consent intent, and the start waits for
        // the vpnConsent callback.
        val consent = VpnService.prepare(this)
        if (consent == null) FlowVpnService.start(this) else vpnConsent.launch(consent)
    }

    @Composable
    private fun MainScreen() {
        val tunnel by ServiceStateStore.state.collectAsState()
        val settings by SettingsStore.settings.collectAsState()
        val probe by ProbeStore.state.collectAsState()
        val ping by LivePing.state.collectAsState()
        // The live ping measures the strategy the tunnel reports as running, and falls back to the
        // manual choice while tunnel.strategyId is null.
        val chosenId = tunnel.strategyId ?: settings.manualStrategyId
        // Keyed by strategy id so each card can look up its own probe mark; if ids repeat,
        // associateBy keeps the last one.
        val marks = SettingsStore.parseProbeMarks(settings.probeMarks).associateBy { it.id }
        // Keyed on chosenId, so a change of choice cancels the running loop and starts a new one,
        // and ticks never mix two strategies; the loop also ends when the screen leaves
        // composition.
        LaunchedEffect(chosenId) {
            while (true) {
                LivePing.tick(chosenId)
                delay(5_000)
            }
        }
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("Форточка", style = MaterialTheme.typography.headlineMedium)
            Text(tunnel.message, style = MaterialTheme.typography.titleMedium)
            tunnel.strategyTitle?.let { Text("Стратегия: $it") }
            tunnel.latencyMs?.let { Text("Задержка: $it мс") }
            // Only STOPPED and ERROR count as off; any other phase, including one still in
            // progress, turns the button into a stop button.
            val stopped = tunnel.phase == TunnelPhase.STOPPED || tunnel.phase == TunnelPhase.ERROR
            Button(onClick = { if (stopped) connect() else FlowVpnService.stop(this@MainActivity) }) {
                Text(if (stopped) "Включить" else "Отключить")
            }
            // The id check hides a sample left from a previously chosen strategy until a tick for
            // the current one arrives.
            ping?.takeIf { it.id == chosenId }?.let {
                Text(if (it.alive) "Пинг: ${it.ms} мс" else "Пинг: нет ответа")
            }

            Button(onClick = { YoutubeTest.start(this@MainActivity) }) { Text("Проверить") }
            if (probe.message.isNotEmpty()) Text(probe.message)
            probe.currentTitle?.let { Text("Сейчас: $it") }
            // opened is nullable: only true gets the tick mark, so both false and null show ✗.
            probe.lines.forEach { line ->
                Text("${if (line.opened == true) "✓" else "✗"} ${line.title}" + (line.latencyMs?.let { " · $it мс" } ?: ""))
            }

            Text("Стратегии", style = MaterialTheme.typography.titleMedium)
            StrategyCatalog.all.forEach { strategy ->
                val chosen = strategy.id == settings.manualStrategyId
                // The highlight and the dot follow settings.manualStrategyId, which can differ
                // from tunnel.strategyId when auto mode chose another strategy.
                Card(
                    Modifier.fillMaxWidth().clickable {
                        // While connected, the service switches strategy live; in any other phase
                        // the tap only stores the manual choice for the next start.
                        if (tunnel.phase == TunnelPhase.CONNECTED) {
                            FlowVpnService.applyStrategy(this@MainActivity, strategy.id)
                        } else {
                            SettingsStore.setManualStrategy(strategy.id)
                        }
                    },
                    colors = if (chosen) CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
                    else CardDefaults.cardColors(),
                ) {
                    Column(Modifier.padding(12.dp)) {
                        Text(if (chosen) "● ${strategy.title}" else strategy.title)
                        Text(strategy.subtitle, style = MaterialTheme.typography.bodySmall)
                        marks[strategy.id]?.let { mark ->
                            Text("Работает" + (mark.latencyMs?.let { " · $it мс" } ?: ""), color = MaterialTheme.colorScheme.primary)
                        }
                    }
                }
            }

            Text("Настройки", style = MaterialTheme.typography.titleMedium)
            // Each switch writes straight to SettingsStore and redraws from the settings flow, not
            // from local state.
            SettingSwitch("Автоподбор стратегии", settings.autoMode) { SettingsStore.setAutoMode(it) }
            SettingSwitch("Запуск при загрузке", settings.startOnBoot) { SettingsStore.setStartOnBoot(it) }
            SettingSwitch("Блокировать QUIC", settings.dropQuic) { SettingsStore.setDropQuic(it) }
            SettingField("DNS-сервер (system или IP)", settings.dnsServer) { SettingsStore.setDnsServer(it) }
            SettingField("Поддельный SNI", settings.fakeSni) { SettingsStore.setFakeSni(it) }
            SettingField("Команда ByeDPI", settings.byedpiCommand) { SettingsStore.setByedpiCommand(it) }
        }
    }

    @Composable
    private fun SettingSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(label, Modifier.weight(1f))
            Switch(checked = checked, onCheckedChange = onChange)
        }
    }

    /** A text field with a save action; a value the store refuses shows an error. */
    @Composable
    private fun SettingField(label: String, stored: String, save: (String) -> Boolean) {
        // Keyed on stored: when the store's value changes, the box resets to it and any unsaved
        // typing is dropped.
        var text by remember(stored) { mutableStateOf(stored) }
        // Not keyed, so the error survives recomposition until the user types again or saves.
        var refused by remember { mutableStateOf(false) }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it; refused = false },
                label = { Text(label) },
                isError = refused,
                supportingText = if (refused) ({ Text("Недопустимое значение") }) else null,
                singleLine = true,
                modifier = Modifier.weight(1f),
            )
            // save reports whether the store accepted the text; false keeps the typed text and
            // shows the error line, and true clears it.
            TextButton(onClick = { refused = !save(text) }) { Text("Сохранить") }
        }
    }
}
