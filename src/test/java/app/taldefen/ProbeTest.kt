/*
 * Runs auto selection, the manual probe, live ping and the health checker against a local HTTPS
 * server and DNS responder that each test instance creates and tearDown closes. Settings and
 * ProbeStore are reset before each test, and record captures the values a StateFlow passes through
 * while a block runs. Intents that the app sends to the service reach it only when deliverNext
 * hands them over.
 */
package app.taldefen

import android.app.Application
import app.taldefen.data.ProbeMark
import app.taldefen.data.SettingsStore
import app.taldefen.engine.HealthChecker
import app.taldefen.engine.LivePing
import app.taldefen.engine.LocalProxy
import app.taldefen.engine.NetworkFingerprint
import app.taldefen.engine.TunnelDns
import app.taldefen.engine.YoutubeTest
import app.taldefen.model.StrategyCatalog
import app.taldefen.vpn.FlowVpnService
import app.taldefen.vpn.ProbeSnapshot
import app.taldefen.vpn.ProbeStore
import app.taldefen.vpn.ServiceStateStore
import app.taldefen.vpn.TunnelPhase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController

/** Probes go through the local SOCKS server to the video service, here a stand-in on this machine. */
@RunWith(RobolectricTestRunner::class)
class ProbeTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * A new instance per test method means a fresh server on the fixed loopback ports every time;
     * cdnDown closes it early and nulls it so that tearDown skips it.
     */
    private var cdn: CdnStandIn? = CdnStandIn()
    private var service: ServiceController<FlowVpnService>? = null
    private val noCustom = StrategyCatalog.all.map { it.id } - "custom"

    @Before fun setUp() {
        freshSettings(app)
        ProbeStore.clear()
    }

    @After fun tearDown() {
        YoutubeTest.cancel()
        service?.destroy()
        LocalProxy.stop()
        cdn?.close()
    }

    private fun cdnDown() {
        cdn?.close()
        cdn = null
    }

    private fun <T> record(flow: StateFlow<T>, block: () -> Unit): List<T> {
        val seen = mutableListOf<T>()
        // Unconfined runs the collector at once, so the current value is recorded before block
        // runs; emissions on other threads resume it there, hence the lock. StateFlow conflates,
        // so some intermediate states may be missed.
        val scope = CoroutineScope(Dispatchers.Unconfined)
        scope.launch { flow.collect { synchronized(seen) { seen += it } } }
        block()
        scope.cancel()
        return synchronized(seen) { seen.toList() }
    }

    private fun markIds() = SettingsStore.parseProbeMarks(SettingsStore.settings.value.probeMarks).map { it.id }

    @Test fun autoModeKeepsFirstWorkingStrategyAndRemembersIt() {
        SettingsStore.setAutoMode(true)
        SettingsStore.setManualStrategy("disoob")
        val states = record(ServiceStateStore.state) { service = connect(app) }
        val state = ServiceStateStore.state.value
        assertEquals(TunnelPhase.CONNECTED, state.phase)
        assertEquals("disoob", state.strategyId)
        assertNotNull(state.latencyMs)
        // SELECTING is a passing phase, so only the recorded history can show it.
        assertTrue(states.any { it.phase == TunnelPhase.SELECTING })
        assertEquals("disoob", SettingsStore.lastAutoStrategy(NetworkFingerprint.key(app)))

        // next time the remembered winner goes before the current manual strategy
        FlowVpnService.stop(app)
        // stop only sends an intent; delivering it makes the running service handle the stop
        // before the next connect.
        service!!.deliverNext(app)
        SettingsStore.setManualStrategy("bbd_default")
        service = connect(app)
        // disoob wins although the manual choice is now bbd_default, so the winner remembered for
        // this network key is tried first.
        assertEquals("disoob", ServiceStateStore.state.value.strategyId)
    }

    @Test fun autoModeWithCdnDownKeepsManualStrategy() {
        // With no server every auto check fails, and the tunnel still comes up on the manual
        // strategy with the fallback message.
        cdnDown()
        SettingsStore.setAutoMode(true)
        SettingsStore.setManualStrategy("oob")
        service = connect(app)
        val state = ServiceStateStore.state.value
        assertEquals(TunnelPhase.CONNECTED, state.phase)
        assertEquals("oob", state.strategyId)
        assertEquals("Автотест не подтвердил доступность; оставлена ручная стратегия", state.message)
    }

    @Test fun testThroughTunnelMarksWorkingStrategies() {
        SettingsStore.setManualStrategy("oob")
        service = connect(app)
        val snapshots = record(ProbeStore.state) {
            YoutubeTest.start(app)
            service!!.deliverNext(app)
            waitFor(30_000) { ProbeStore.state.value.message.startsWith("Готово") }
        }
        // The snapshot with the most lines is the full run: every strategy but custom must open,
        // in catalog order.
        assertEquals(noCustom, snapshots.maxBy { it.lines.size }.lines.filter { it.opened == true }.map { it.id })
        assertEquals("Готово. Рабочих: ${noCustom.size}", ProbeStore.state.value.message)
        assertEquals(noCustom, markIds())
        val state = ServiceStateStore.state.value
        assertEquals("oob" to "Включено", state.strategyId to state.message)
    }

    @Test fun testWithoutTunnelUsesLocalProxyAndCanBeCancelled() {
        // With a command set, custom also works, so all nine ids are expected to work.
        SettingsStore.setByedpiCommand("--split 1")
        YoutubeTest.start(app)
        waitFor(30_000) { ProbeStore.state.value.message.startsWith("Готово") }
        val all = StrategyCatalog.all.map { it.id }
        assertEquals("Готово. Рабочих: ${all.size}", ProbeStore.state.value.message)
        assertEquals(all, markIds())
        assertEquals(TunnelPhase.STOPPED, ServiceStateStore.state.value.phase)

        YoutubeTest.start(app)
        waitFor { ProbeStore.state.value.running }
        YoutubeTest.cancel()
        // cancel sets running to false at once; the final message is awaited because it comes from
        // the probe's own thread.
        assertFalse(ProbeStore.state.value.running)
        // cancel() shows "Проверка прервана"; the cancelled run's own catch then writes its message
        waitFor { ProbeStore.state.value == ProbeSnapshot(running = false, message = "Проверка прервалась") }
    }

    @Test fun livePingMeasuresChosenStrategy() = runBlocking {
        // oob is marked as working with no latency, so the tick has to fill latencyMs from its
        // measurement.
        SettingsStore.setProbeMarks(listOf(ProbeMark("oob", true, false, true, null)))
        LivePing.tick("oob")
        val sample = LivePing.state.value!!
        assertTrue(sample.alive)
        assertEquals(sample.ms, SettingsStore.parseProbeMarks(SettingsStore.settings.value.probeMarks).single().latencyMs)

        LivePing.tick("no_such_strategy")
        // An unknown id leaves the state untouched: the same object, not an equal copy.
        assertSame(sample, LivePing.state.value)

        cdnDown()
        LivePing.tick("oob")
        assertEquals(LivePing.Sample("oob", false, null), LivePing.state.value)
    }

    @Test fun healthCheckPassesRefusesPrivateDnsAndTakesSlowVideo() = runBlocking {
        // The first catalog strategy runs behind the local proxy, and the tunnel's DNS points at
        // the local responder on port 53.
        LocalProxy.start(StrategyCatalog.all.first())
        TunnelDns.server = "127.0.0.1"
        val result = HealthChecker().check()
        assertEquals(4, result.hits.count { it.ok })
        assertTrue(result.dnsOk)

        // A private-range answer must make the DNS check fail.
        cdn!!.dnsAnswer = "192.168.1.7"
        assertFalse(HealthChecker().check().dnsOk)

        // more than the minimum within the budget is enough, even short of the whole target
        cdn!!.trickle = true
        assertNotNull(HealthChecker().videoPing())
    }
}
