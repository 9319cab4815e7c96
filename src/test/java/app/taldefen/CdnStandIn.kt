package app.taldefen

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread

/**
 * The video service on this machine: HTTPS on 127.0.0.1:443 for the probe hosts (the hosts file
 * maps them here, the build's certificate names them) and a DNS responder on 127.0.0.1:53 that
 * answers every A query with [dnsAnswer].
 */
class CdnStandIn : AutoCloseable {
    @Volatile var dnsAnswer = "142.250.1.1"
    /** The video file then comes as 100 KB at once and 1 KB every 500 ms after. */
    @Volatile var trickle = false
    private val loopback = InetAddress.getByName("127.0.0.1")
    private val https = HttpsServer.create(InetSocketAddress(loopback, 443), 0)
    private val dns = DatagramSocket(InetSocketAddress(loopback, 53))

    init {
        val keys = KeyStore.getInstance("PKCS12")
        File("target/tls/server.p12").inputStream().use { keys.load(it, PASSWORD) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASSWORD) }
        // Robolectric puts Conscrypt first, and then the JDK's own TLS fails: serve with Conscrypt
        https.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS", "Conscrypt").apply { init(kmf.keyManagers, null, null) })
        https.createContext("/") { ex ->
            val body = if (ex.requestURI.path.endsWith(".jpg")) ByteArray(200 * 1024) else "ok".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { out ->
                if (!trickle || body.size < 100 * 1024) return@use out.write(body)
                out.write(body, 0, 100 * 1024)
                for (at in 100 * 1024 until body.size step 1024) {
                    out.flush()
                    Thread.sleep(500)
                    out.write(body, at, 1024)
                }
            }
        }
        https.start()
        thread(isDaemon = true) {
            val buf = ByteArray(512)
            while (!dns.isClosed) {
                val query = DatagramPacket(buf, buf.size)
                runCatching { dns.receive(query) }.onFailure { return@thread }
                val answer = ByteBuffer.allocate(query.length + 16)
                    .put(buf, 0, 2).putShort(0x8180.toShort()).putShort(1).putShort(1).putInt(0)
                    .put(buf, 12, query.length - 12)
                    .putShort(0xC00C.toShort()).putShort(1).putShort(1).putInt(60).putShort(4)
                    .put(InetAddress.getByName(dnsAnswer).address)
                dns.send(DatagramPacket(answer.array(), answer.position(), query.socketAddress))
            }
        }
    }

    override fun close() {
        https.stop(0)
        dns.close()
    }

    private companion object { val PASSWORD = "changeit".toCharArray() }
}
