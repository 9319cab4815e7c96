/*
 * Robolectric tests that drive FlowVpnService through connecting, stopping, switching strategy,
 * boot start, DNS choice, a stop that races a start, and a refused VPN descriptor. Each test
 * checks the results through the shared ServiceStateStore phase, the posted notification, whether
 * SOCKS port 1080 is open and TProxyService's running flag. setUp and tearDown bracket every test
 * so that static shadow state and looper work do not carry over from one test to the next. Tests
 * that stop or reconnect send commands to the controller held in `service`, so a connect or start
 * has to run before they dereference it.
 */
package app.taldefen

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.os.Looper
import app.taldefen.data.SettingsStore
import app.taldefen.engine.ByeDpiServer
import app.taldefen.engine.NetworkFingerprint
import app.taldefen.engine.TunnelDns
import app.taldefen.shadows.ShadowVpnServiceBuilder
import app.taldefen.vpn.FlowVpnService
import app.taldefen.vpn.ServiceStateStore
import app.taldefen.vpn.TunnelPhase
import com.wgtunnel.hevtunnel.TProxyService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class TunnelTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Controller of the most recently started service, so tearDown and later commands reach the
     * same instance; it stays null until connect() or startService() runs.
     */
    private var service: ServiceController<FlowVpnService>? = null

    @Before fun setUp() {
        // refuse is static on the shadow, so one test setting it to true would otherwise make
        // establish() return null in every later test.
        ShadowVpnServiceBuilder.refuse = false
        freshSettings(app)
    }

    @After fun tearDown() {
        service?.destroy()
        // Runs the main-looper tasks queued by destroy, so they cannot fire inside the next test.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The controller is stored before the instance is returned, so tearDown destroys it even when
     * a later assertion fails.
     */
    private fun connect(): FlowVpnService = connect(app).also { service = it }.get()

    @Test fun connectManualCarriesTraffic() {
        SettingsStore.setManualStrategy("oob")
        val phases = mutableListOf<TunnelPhase>()
        // Dispatchers.Unconfined starts the collector inside launch on this thread, so it is
        // subscribed before connect() runs; emissions may arrive on other threads, which is why
        // the list is guarded.
        val watcher = CoroutineScope(Dispatchers.Unconfined)
        watcher.launch { ServiceStateStore.state.collect { synchronized(phases) { phases += it.phase } } }
        connect()
        watcher.cancel()
        val state = ServiceStateStore.state.value
        assertEquals(TunnelPhase.CONNECTED, state.phase)
        assertEquals("oob", state.strategyId)
        // indexOf gives -1 for a missing phase, so this fails if STARTING is absent or only comes
        // after CONNECTED; for example, [STOPPED, STARTING, CONNECTED] gives 1 in 0 until 2 and
        // passes.
        assertTrue(phases.toString(), phases.indexOf(TunnelPhase.STARTING) in 0 until phases.indexOf(TunnelPhase.CONNECTED))
        assertTrue(TProxyService.TProxyIsRunning())

        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(R.drawable.ic_stat_flow, posted.smallIcon.resId)
        assertEquals("Отключить", posted.actions.single().title)

        // Port 0 picks a free loopback port; the echo thread returns exactly the four bytes it
        // reads.
        ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { echo ->
            thread { echo.accept().use { s -> s.getOutputStream().write(s.getInputStream().readNBytes(4)) } }
            // Routing a real socket through the tunnel's SOCKS port 1080 shows the running server
            // relays traffic; the 5 s timeout turns a stalled relay into a failure instead of a
            // hang.
            Socket(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", 1080))).use { s ->
                s.soTimeout = 5_000
                s.connect(InetSocketAddress("127.0.0.1", echo.localPort))
                s.getOutputStream().write("ping".toByteArray())
                assertEquals("ping", String(s.getInputStream().readNBytes(4)))
            }
        }
    }

    @Test fun notificationStopActionDisconnects() {
        connect()
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The saved intent of the notification's only action is replayed into the same service as
        // start id 2, as a tap would deliver it.
        val stop = shadowOf(nm.allNotifications.single().actions.single().actionIntent).savedIntent
        service!!.withIntent(stop).startCommand(0, 2)
        assertEquals(TunnelPhase.STOPPED, ServiceStateStore.state.value.phase)
        assertTrue(nm.allNotifications.isEmpty())
        assertFalse(portOpen(1080))
        assertFalse(TProxyService.TProxyIsRunning())
    }

    @Test fun applyWhileConnectedSwitchesStrategy() {
        SettingsStore.setAutoMode(false)
        val svc = connect()
        // Auto mode is switched back on here, so the assertions below show that applyStrategy
        // turns it off again.
        SettingsStore.setAutoMode(true)   // a manual choice turns it off again
        FlowVpnService.applyStrategy(app, "split_sni")
        // deliverNext hands the intent queued by applyStrategy to the running service; the switch
        // finishes asynchronously, hence the waitFor.
        service!!.deliverNext(app)
        waitFor { ServiceStateStore.state.value.strategyId == "split_sni" }
        // The private socks server and its runningArgs are read to confirm the server restarted
        // with split_sni's arguments, which end in "--split", "0+s".
        val server = ReflectionHelpers.getField<ByeDpiServer>(svc, "socks")
        val args = ReflectionHelpers.getField<List<String>>(server, "runningArgs")
        assertEquals(listOf("--split", "0+s"), args.takeLast(2))
        assertTrue(server.isRunning())
        val settings = SettingsStore.settings.value
        assertFalse(settings.autoMode)
        assertEquals("split_sni", settings.manualStrategyId)
        // The applied strategy is also remembered as the last auto strategy for the current
        // network's fingerprint key.
        assertEquals("split_sni", SettingsStore.lastAutoStrategy(NetworkFingerprint.key(app)))
    }

    @Test fun bootStartsServiceOnlyWhenOptedIn() {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        // With start-on-boot off, the boot broadcast must start no service at all.
        assertEquals(null, shadowOf(app).nextStartedService)
        SettingsStore.setStartOnBoot(true)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(FlowVpnService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    @Test fun vpnDnsFollowsSettingsThenNetworkThenFallback() {
        // Each call connects, takes the single DNS server given to the VPN builder, checks that
        // TunnelDns.server agrees, then stops with ACTION_STOP as start id 9 and destroys, so the
        // next call starts a new service.
        fun dnsOfNextConnect(): String {
            connect()
            val dns = ShadowVpnServiceBuilder.lastDnsServers.single()
            assertEquals(dns, TunnelDns.server)
            service!!.withIntent(Intent(app, FlowVpnService::class.java).setAction(FlowVpnService.ACTION_STOP)).startCommand(0, 9)
            service!!.destroy()
            return dns
        }
        SettingsStore.setDnsServer("1.2.3.4")
        assertEquals("1.2.3.4", dnsOfNextConnect())

        SettingsStore.setDnsServer("system")
        assertEquals("9.9.9.9", dnsOfNextConnect())

        val cm = app.getSystemService(ConnectivityManager::class.java)
        val net = cm.allNetworks.first()
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(net, caps)
        shadowOf(cm).setLinkProperties(net, LinkProperties().apply {
            setDnsServers(listOf(InetAddress.getByName("fe80::1"), InetAddress.getByName("192.168.1.53")))
        })
        assertEquals("192.168.1.53", dnsOfNextConnect())
    }

    @Test fun stopDuringStartReleasesWhatTheStartSetsLater() {
        // Holding ByeDpiServer's lock keeps the start blocked in ByeDpiServer.start until the stop has run
        val nativeLock = ReflectionHelpers.getStaticField<Any>(ByeDpiServer::class.java, "NATIVE_LOCK")
        // While the lock is held, the start reaches STARTING and blocks, and the stop is
        // delivered; once the lock is released, the start resumes and must undo what it sets up
        // after the stop.
        val start = synchronized(nativeLock) {
            service = startService(app)
            waitFor { ServiceStateStore.state.value.phase == TunnelPhase.STARTING }
            val job = ReflectionHelpers.getField<Job>(service!!.get(), "mainJob")
            FlowVpnService.stop(app)
            service!!.deliverNext(app)
            job
        }
        // Waits for the start coroutine to end, with a 20 s cap so a stuck start fails the test
        // instead of hanging it.
        runBlocking { withTimeout(20_000) { start.join() } }
        assertEquals(TunnelPhase.STOPPED, ServiceStateStore.state.value.phase)
        assertFalse(portOpen(1080))
        assertFalse(TProxyService.TProxyIsRunning())
    }

    @Test fun startWithoutVpnDescriptorEndsInError() {
        // The shadow's establish() now returns null, the same result as having no VPN permission.
        ShadowVpnServiceBuilder.refuse = true
        val svc = connect()
        val state = ServiceStateStore.state.value
        assertEquals(TunnelPhase.ERROR, state.phase)
        assertEquals("Нет разрешения VPN или уже включён другой VPN", state.message)
        // The service may stop itself after ERROR is published, so this polls instead of asserting
        // at once.
        waitFor { shadowOf(svc).isStoppedBySelf }
        assertFalse(portOpen(1080))
        assertFalse(TProxyService.TProxyIsRunning())
    }
}
