/*
 * Robolectric tests that run a Socks5DpiServer on DEFAULT_PORT, owned by a built FlowVpnService
 * and using an SNI-mid split strategy, and talk to it over loopback as a SOCKS5 client. They check
 * TCP relay of split and host-case-mixed first flights, a relay where the remote speaks first and
 * then resets, UDP ASSOCIATE with optional port-443 blocking, and the error replies. JUnit creates
 * and starts a new server for each test and stops it in @After, so each test gets a fresh listener
 * on the same port. setStrategy changes the running server's behaviour in the middle of a test.
 */
package app.taldefen.engine

import app.taldefen.clientHello
import app.taldefen.model.Anchor
import app.taldefen.model.Attack
import app.taldefen.model.DpiStrategy
import app.taldefen.vpn.FlowVpnService
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class Socks5DpiServerTest {
    private val loopback = InetAddress.getByName("127.0.0.1")
    private val server = Socks5DpiServer(
        Robolectric.buildService(FlowVpnService::class.java).get(),
        DpiStrategy("split", "split", "", attack = Attack.SPLIT, anchor = Anchor.SNI_MID),
    ).apply { start() }

    @After fun stop() = server.stop()

    /** Sends [flight] through the SOCKS server to a local TCP server; returns what that server got. */
    private fun throughProxy(flight: ByteArray): ByteArray = ServerSocket(0, 1, loopback).use { remote ->
        var got = ByteArray(0)
        // The remote reads exactly flight.size bytes, so the pieces the strategy splits the flight
        // into must all arrive before it answers "ok".
        val peer = thread {
            remote.accept().use { s -> got = s.getInputStream().readNBytes(flight.size); s.getOutputStream().write("ok".toByteArray()) }
        }
        Socket(Proxy(Proxy.Type.SOCKS, InetSocketAddress(loopback, Socks5DpiServer.DEFAULT_PORT))).use { s ->
            s.soTimeout = 5_000
            s.connect(InetSocketAddress(loopback, remote.localPort))
            s.getOutputStream().write(flight)
            assertEquals("ok", String(s.getInputStream().readNBytes(2)))
        }
        peer.join()
        got
    }

    @Test fun connectRelaysSplitClientHelloAndMixesHostCase() {
        assertTrue(NativeDesync.available)
        val hello = clientHello("rr1.googlevideo.com")
        // Splitting changes only how the bytes are sent in pieces, so the remote must receive the
        // ClientHello unchanged.
        assertArrayEquals(hello, throughProxy(hello))

        server.setStrategy(DpiStrategy("mix", "mix", "", mixHostCase = true))
        val request = "GET / HTTP/1.1\r\nHost: example.com\r\n\r\n"
        val got = String(throughProxy(request.toByteArray()))
        assertNotEquals(request, got)
        // With mixHostCase on, only the letter case of the host changes: the request differs but
        // matches ignoring case, and "ExAmPlE.CoM" pins the alternating pattern.
        assertTrue(got, got.equals(request, ignoreCase = true) && "ExAmPlE.CoM" in got)
    }

    @Test fun relayWaitsForSilentClientAndEndsOnRemoteReset() = ServerSocket(0, 1, loopback).use { remote ->
        var got = ""
        val peer = thread {
            remote.accept().use { s ->
                s.getOutputStream().write("hi".toByteArray())
                got = String(s.getInputStream().readNBytes(2))
                s.setSoLinger(true, 0)   // closing now resets the connection
            }
        }
        Socket(Proxy(Proxy.Type.SOCKS, InetSocketAddress(loopback, Socks5DpiServer.DEFAULT_PORT))).use { s ->
            s.soTimeout = 5_000
            s.connect(InetSocketAddress(loopback, remote.localPort))
            assertEquals("hi", String(s.getInputStream().readNBytes(2)))
            Thread.sleep(600)   // the server spoke first; the client answers after the first-flight wait
            s.getOutputStream().write("ok".toByteArray())
            // -1 shows the relay closes the client side after the remote resets the connection.
            assertEquals(-1, s.getInputStream().read())
        }
        peer.join()
        assertEquals("ok", got)
    }

    /**
     * The target is bound to UDP port 443, so the relayed datagrams go to the port that
     * blockUdp443 drops.
     */
    @Test fun udpAssociateRelaysDatagramsUnlessQuicIsBlocked() = DatagramSocket(443, loopback).use { target ->
        target.soTimeout = 1_000
        Socket(loopback, Socks5DpiServer.DEFAULT_PORT).use { control ->
            val out = control.getOutputStream()
            val input = control.getInputStream()
            // SOCKS5 greeting: version 5, one method, no authentication; the reply 5, 0 selects
            // that method.
            out.write(byteArrayOf(5, 1, 0))
            assertArrayEquals(byteArrayOf(5, 0), input.readNBytes(2))
            out.write(byteArrayOf(5, 3, 0, 1, 0, 0, 0, 0, 0, 0))
            val reply = input.readNBytes(10)
            assertEquals(0, reply[1].toInt())
            val relay = InetSocketAddress(loopback, ((reply[8].toInt() and 0xFF) shl 8) or (reply[9].toInt() and 0xFF))
            DatagramSocket().use { client ->
                fun send(text: String) {
                    val wrapped = byteArrayOf(0, 0, 0, 1, 127, 0, 0, 1, 1, 0xBB.toByte()) + text.toByteArray()
                    client.send(DatagramPacket(wrapped, wrapped.size, relay))
                }
                val buf = ByteArray(64)
                send("quic")
                val packet = DatagramPacket(buf, buf.size).also { target.receive(it) }
                assertEquals("quic", String(buf, 0, packet.length))

                server.setStrategy(server.currentStrategy().copy(blockUdp443 = true))
                send("blocked")
                // Once blocking is on, the datagram must not arrive within the target's 1 s
                // timeout.
                assertTrue(runCatching { target.receive(DatagramPacket(buf, buf.size)) }.exceptionOrNull() is SocketTimeoutException)
            }
        }
    }

    @Test fun protocolErrorsGetTheirReplies() {
        // Writes the given ints as raw bytes and returns exactly replyLength reply bytes as
        // unsigned values. The BIND request is answered with SOCKS5 reply code 7, and a greeting
        // that offers only method 2 is answered with 0xFF.
        fun exchange(vararg bytes: Int, replyLength: Int): List<Int> = Socket(loopback, Socks5DpiServer.DEFAULT_PORT).use { s ->
            s.soTimeout = 5_000
            s.getOutputStream().write(ByteArray(bytes.size) { bytes[it].toByte() })
            s.getInputStream().readNBytes(replyLength).map { it.toInt() and 0xFF }
        }
        // BIND is not supported
        assertEquals(listOf(5, 0, 5, 7), exchange(5, 1, 0, 5, 2, 0, 1, 127, 0, 0, 1, 0, 80, replyLength = 4))
        // username/password only
        assertEquals(listOf(5, 0xFF), exchange(5, 1, 2, replyLength = 2))
    }
}
