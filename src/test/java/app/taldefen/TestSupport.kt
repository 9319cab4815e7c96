package app.taldefen

import android.app.Application
import android.content.Context
import app.taldefen.data.SettingsStore
import app.taldefen.vpn.FlowVpnService
import app.taldefen.vpn.ServiceStateStore
import app.taldefen.vpn.TunnelPhase
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.util.ReflectionHelpers
import java.net.InetSocketAddress
import java.net.Socket

/** Polls [condition] for up to [timeoutMs]; the tunnel works on its own threads. */
fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        Thread.sleep(20)
    }
}

/** SettingsStore keeps its first context for the JVM: point it at this test's application. */
fun freshSettings(context: Context) {
    ReflectionHelpers.setField(SettingsStore, "appContext", null)
    SettingsStore.initialize(context)
}

fun portOpen(port: Int): Boolean =
    runCatching { Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 300) } }.isSuccess

/** What the screen's button does once VPN consent is given; the service gets that intent. */
fun startService(app: Application): ServiceController<FlowVpnService> {
    FlowVpnService.start(app)
    return Robolectric.buildService(FlowVpnService::class.java, shadowOf(app).nextStartedService)
        .create().startCommand(0, 1)
}

/** Starts the service as [startService] does and waits until the tunnel is up or has failed. */
fun connect(app: Application): ServiceController<FlowVpnService> {
    val service = startService(app)
    waitFor { ServiceStateStore.state.value.phase.let { it == TunnelPhase.CONNECTED || it == TunnelPhase.ERROR } }
    return service
}

/** Hands the intent the app last sent to the service on to the running service. */
fun ServiceController<FlowVpnService>.deliverNext(app: Application) {
    withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
}

/** A TLS ClientHello record naming [host], as a browser's first flight. */
fun clientHello(host: String): ByteArray {
    val name = host.toByteArray()
    val sni = byteArrayOf(0, 0) + u16(name.size + 5) + u16(name.size + 3) + 0 + u16(name.size) + name
    val body = u16(0x0303) + ByteArray(32) { 7 } + 0 + u16(2) + u16(0x1301) + 1 + 0 + u16(sni.size) + sni
    return byteArrayOf(0x16, 3, 1) + u16(body.size + 4) + byteArrayOf(1, 0) + u16(body.size) + body
}

private fun u16(v: Int) = byteArrayOf((v shr 8).toByte(), v.toByte())
private operator fun ByteArray.plus(b: Int) = this + b.toByte()
