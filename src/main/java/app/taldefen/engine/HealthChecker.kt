/*
 * Checks through a local SOCKS proxy on socksPort whether a fixed set of video-service hosts can
 * be reached. check first sends one DNS question over a SOCKS UDP association (queryA builds it
 * with dnsQuery, unwraps the reply with unwrapSocksUdp and reads it with parseA). It then runs TLS
 * probes for every entry of probes in parallel and folds their timings into a Result. videoPing
 * repeats only the VIDEO probe and, when deep, downloads the start of a file through the proxy.
 * All network work runs on Dispatchers.IO, and failures become false, null or an empty list
 * instead of exceptions.
 */
package app.taldefen.engine

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class HealthChecker(
    private val socksPort: Int = ByeDpiServer.DEFAULT_PORT,
) {
    data class Probe(val host: String, val role: Role, val label: String)

    /**
     * Роли проб:
     *  - SITE: страница основного сайта.
     *  - THUMB: статика (превью).
     *  - VIDEO: видео-стрим; по этой пробе судим, работает ли видео.
     *  - APP: контрольная проба.
     */
    enum class Role { SITE, THUMB, VIDEO, APP }

    /**
     * Order matters: check zips this list with the latencies by position, so hits follow this
     * order. videoPing needs at least one VIDEO entry, because first throws NoSuchElementException
     * without one.
     */
    private val probes: List<Probe> = listOf(
        Probe("www.youtube.com", Role.SITE, "сайт"),
        Probe("i.ytimg.com", Role.THUMB, "превью"),
        Probe("manifest.googlevideo.com", Role.VIDEO, "видео"),
        Probe("youtubei.googleapis.com", Role.APP, "приложение"),
    )

    /**
     * check sets ok and latencyMs from the same value, so latencyMs is null exactly when ok is
     * false.
     */
    data class Hit(
        val host: String,
        val label: String,
        val role: Role,
        val ok: Boolean,
        val latencyMs: Long?,
    )

    /**
     * successCount counts passed TLS probes no matter what dnsOk is. averageLatencyMs is null when
     * no probe passed.
     */
    data class Result(
        val successCount: Int,
        val total: Int,
        val averageLatencyMs: Long?,
        val hits: List<Hit>,
        /** DNS через туннель резолвит пригодные (не локальные) IP. */
        val dnsOk: Boolean,
    ) {
        /** DNS работает и видео-проба прошла. */
        val videoOk: Boolean get() = dnsOk && hits.any { it.role == Role.VIDEO && it.ok }

        /** Режим «всё хорошо» — привязан к VIDEO; остальные пробы не учитываются. */
        val allPassed: Boolean get() = videoOk
    }

    /**
     * The DNS step runs before the probes start, so total time can reach the DNS time plus the
     * slowest probe. The DNS socket timeout is capped at 4000 ms: the default 8000 gives 4000,
     * while 3000 stays 3000.
     */
    suspend fun check(timeoutMs: Long = 8000L): Result = withContext(Dispatchers.IO) {
        // Сначала DNS через туннель, затем параллельные TLS-пробы.
        val dnsOk = runCatching { withTimeout(timeoutMs) { tunnelDnsOk(timeoutMs.toInt().coerceAtMost(4000)) } }
            .getOrDefault(false)
        val latencies = coroutineScope {
            probes.map { p ->
                async {
                    // The clock starts inside each async, so each latency covers that probe's
                    // connect, handshake and response code, not waiting on other probes.
                    val start = System.nanoTime()
                    val passed = runCatching { withTimeout(timeoutMs) { probeTls(p, timeoutMs.toInt()) } }
                        .getOrDefault(false)
                    // Nanoseconds divided by 1_000_000 give whole milliseconds, truncated:
                    // 153_900_000 ns becomes 153.
                    if (passed) (System.nanoTime() - start) / 1_000_000 else null
                }
            }.awaitAll()
        }
        val ok = latencies.count { it != null }
        val hits = probes.zip(latencies).map { (p, l) ->
            Hit(host = p.host, label = p.label, role = p.role, ok = l != null, latencyMs = l)
        }
        // Only passed probes are averaged, and toLong truncates: 101 and 102 give 101.5, then 101.
        // With no passes the value is null.
        val avg = latencies.filterNotNull().takeIf { it.isNotEmpty() }?.average()?.toLong()
        Result(successCount = ok, total = probes.size, averageLatencyMs = avg, hits = hits, dnsOk = dnsOk)
    }

    /**
     * Быстрая проверка видео-хоста: TLS handshake через SOCKS.
     * Возвращает время handshake в мс или null, если проверка не прошла.
     *
     * @param deep если true (дефолт) — сверх handshake качаем начало потока
     *  через SOCKS ([downloadOk]); без байтов в потоке результат null.
     */
    suspend fun videoPing(timeoutMs: Long = 1800L, deep: Boolean = true): Long? = withContext(Dispatchers.IO) {
        // With the current list this picks the manifest host.
        val videoProbe = probes.first { it.role == Role.VIDEO }
        val start = System.nanoTime()
        val ok = runCatching { withTimeout(timeoutMs) { probeTls(videoProbe, timeoutMs.toInt()) } }.getOrDefault(false)
        if (!ok) return@withContext null
        // Measured after the whole probeTls call, so it includes reading the HTTP response code,
        // not only the handshake.
        val handshakeMs = (System.nanoTime() - start) / 1_000_000
        if (!deep) return@withContext handshakeMs
        // Бюджет загрузки — двойной таймаут, но не меньше 3 с.
        val downloadBudgetMs = (timeoutMs * 2).coerceAtLeast(3000L)
        // This blocking call is outside withTimeout and is bounded only by its own deadline and
        // socket timeouts. The returned value is still the handshake time; download time is not
        // added.
        val dlOk = downloadOk(downloadBudgetMs)
        if (dlOk) handshakeMs else null
    }

    // -- download probe через SOCKS -------------------------------------------
    //
    // Handshake может пройти, а байты в поток не идти. Качаем начало потока
    // и проверяем, что за бюджет пришло не меньше DOWNLOAD_MIN байт.
    private fun downloadOk(budgetMs: Long): Boolean {
        val deadline = System.nanoTime() + budgetMs * 1_000_000L
        val proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress("", socksPort))
        val conn = URL(DOWNLOAD_URL).openConnection(proxy) as HttpsURLConnection
        conn.connectTimeout = budgetMs.toInt()
        // The deadline is checked only between reads, so one stalled read can overshoot it by up
        // to this cap of 2500 ms.
        conn.readTimeout = budgetMs.toInt().coerceAtMost(2500)
        conn.instanceFollowRedirects = true
        conn.setRequestProperty("User-Agent", DESKTOP_UA)
        conn.setRequestProperty("Accept-Language", "")
        // Asks for an uncompressed body, so the counted bytes are the body bytes as sent.
        conn.setRequestProperty("Accept-Encoding", "identity")
        return try {
            val code = conn.responseCode
            // A non-2xx status fails at once; the finally block still disconnects.
            if (code !in 200..299) return false
            val buf = ByteArray(16 * 1024)
            var got = 0
            var interrupted = false
            conn.inputStream.use { input ->
                // Читаем до DOWNLOAD_TARGET байт, конца потока или дедлайна.
                while (got < DOWNLOAD_TARGET) {
                    if (System.nanoTime() > deadline) { interrupted = true; break }
                    val r = input.read(buf)
                    if (r < 0) break
                    // got can pass DOWNLOAD_TARGET by up to one buffer (16 KB) before the loop
                    // stops.
                    got += r
                }
            }
            // Reaching the deadline still counts as success if enough bytes arrived. For example,
            // 70 KB read by the deadline gives true, while a stream that ends at 50 KB gives
            // false.
            if (interrupted) return got >= DOWNLOAD_MIN
            // If the final read returns after the deadline, the result is false even when 192 KB
            // arrived.
            got >= DOWNLOAD_MIN && System.nanoTime() <= deadline
        } catch (_: Throwable) {
            false
        } finally {
            conn.disconnect()
        }
    }

    // -- tunnel-aware DNS probe -----------------------------------------------
    //
    // Шлём DNS-запрос через SOCKS UDP ASSOCIATE на TunnelDns.server и
    // проверяем, что в ответе есть пригодные A-записи.
    private fun tunnelDnsOk(timeoutMs: Int): Boolean =
        queryA("manifest.googlevideo.com", timeoutMs).any { usableIp(it) }

    /** SO_TIMEOUT-страхованный UDP-запрос через SOCKS. */
    private fun queryA(host: String, timeoutMs: Int): List<String> {
        val target = TunnelDns.server
        // The DNS server name is resolved in this process with InetAddress.getByName, not through
        // the tunnel.
        val targetAddr = runCatching { InetAddress.getByName(target) }.getOrNull() ?: return emptyList()
        // Только IPv4.
        if (targetAddr.address.size != 4) return emptyList()
        val sock = Socket()
        sock.soTimeout = timeoutMs
        sock.connect(InetSocketAddress("", socksPort), timeoutMs)
        val input = sock.getInputStream()
        val output = sock.getOutputStream()
        return try {
            // Handshake
            output.write(byteArrayOf(0x05, 0x01, 0x00))
            output.flush()
            val reply = ByteArray(2)
            if (readFully(input, reply) != 2 || reply[0] != 0x05.toByte() || reply[1] != 0x00.toByte()) {
                return emptyList()
            }

            // UDP ASSOCIATE
            output.write(byteArrayOf(0x05, 0x03, 0x00, 0x01, 0, 0, 0, 0, 0, 0))
            output.flush()
            // Читаем VER REP RSV ATYP...
            val head = ByteArray(4)
            // The reply must have REP 0 and an IPv4 bound address; any other address type is
            // rejected.
            if (readFully(input, head) != 4 || head[1] != 0x00.toByte() || head[3] != 0x01.toByte()) {
                return emptyList()
            }
            val boundIp = ByteArray(4)
            val boundPort = ByteArray(2)
            if (readFully(input, boundIp) != 4 || readFully(input, boundPort) != 2) return emptyList()
            // 0.0.0.0 в ответе — relay на том же хосте, шлём на 127.0.0.1.
            if (boundIp.all { it == 0.toByte() }) {
                boundIp[0] = 127
                boundIp[3] = 1
            }
            // The port is big-endian: bytes 0x04 0x38 give 1080.
            val port = ((boundPort[0].toInt() and 0xff) shl 8) or (boundPort[1].toInt() and 0xff)
            val bnd = InetSocketAddress(InetAddress.getByAddress(boundIp), port)

            val query = dnsQuery(host)
            // SOCKS UDP-обёртка: RSV(2) FRAG(1) ATYP(1) ADDR(4) PORT(2) DATA
            val payload = ByteArray(10 + query.size)
            // Bytes 0–2 stay zero: RSV, plus FRAG 0 for an unfragmented datagram.
            payload[3] = 0x01
            System.arraycopy(targetAddr.address, 0, payload, 4, 4)
            payload[8] = (53 shr 8).toByte()
            // Port 53 in big-endian order is 0x00, 0x35.
            payload[9] = (53 and 0xff).toByte()
            System.arraycopy(query, 0, payload, 10, query.size)
            DatagramSocket().use { udp ->
                udp.soTimeout = timeoutMs
                udp.send(DatagramPacket(payload, payload.size, bnd))
                // A datagram longer than 1500 bytes is cut off; dgram.length gives the count
                // actually kept.
                val resp = ByteArray(1500)
                val dgram = DatagramPacket(resp, resp.size)
                // Blocks for up to timeoutMs. The timeout exception is caught below and gives an
                // empty list.
                udp.receive(dgram)
                val data = unwrapSocksUdp(resp, dgram.length) ?: return emptyList()
                parseA(data, data.size)
            }
        } catch (_: Throwable) {
            emptyList()
        } finally {
            runCatching { sock.close() }
        }
    }

    /** Огрызок RFC 1035 A-запроса: 1 вопрос, QNAME + QTYPE=A/QCLASS=IN. */
    private fun dnsQuery(host: String): ByteArray {
        val out = ByteArrayOutputStream()
        out.writeU16(0x0F10) // ID
        out.writeU16(0x0100) // QR=0, RD=1
        out.writeU16(1)      // QDCOUNT
        out.writeU16(0)      // ANCOUNT
        out.writeU16(0)      // NSCOUNT
        out.writeU16(0)      // ARCOUNT
        for (label in host.split('.')) {
            val bytes = label.toByteArray(Charsets.US_ASCII)
            out.write(bytes.size)
            out.write(bytes)
        }
        out.write(0x00)      // корневой завершитель — QNAME
        out.writeU16(1)      // QTYPE = A
        out.writeU16(1)      // QCLASS = IN
        return out.toByteArray()
    }

    /**
     * Big-endian: 0x0100 writes 0x01 then 0x00. write(Int) keeps only the low 8 bits.
     */
    private fun ByteArrayOutputStream.writeU16(v: Int) {
        write(v shr 8)
        write(v and 0xff)
    }

    /** Собираем A-записи ответа; пропускаем один вопрос и имена со сжатием. */
    private fun parseA(buf: ByteArray, len: Int): List<String> {
        if (len < 12) return emptyList()
        val an = u16(buf, 6)
        var pos = skipName(buf, len, 12) + 4 // QNAME + QTYPE + QCLASS
        if (pos > len) return emptyList()
        val out = ArrayList<String>(an)
        repeat(an) {
            pos = skipName(buf, len, pos)
            if (pos + 10 > len) return out
            val type = u16(buf, pos)
            val rdlen = u16(buf, pos + 8)
            pos += 10
            if (pos + rdlen > len) return out
            if (type == 1 && rdlen == 4) {
                out.add("${buf[pos].toInt() and 0xff}.${buf[pos + 1].toInt() and 0xff}." +
                    "${buf[pos + 2].toInt() and 0xff}.${buf[pos + 3].toInt() and 0xff}")
            }
            pos += rdlen
        }
        return out
    }

    /**
     * Returns the offset just after a name. A compression pointer takes two bytes and ends the
     * name. For example, 3 c o m 0 at offset 12 returns 17. After 8 labels, or at the end of the
     * buffer, it returns len so callers treat it as an overrun.
     */
    private fun skipName(buf: ByteArray, len: Int, start: Int): Int {
        var pos = start
        var depth = 0
        while (pos < len && depth < 8) {
            val b = buf[pos].toInt() and 0xff
            when {
                b == 0 -> return pos + 1
                (b and 0xC0) == 0xC0 -> return pos + 2 // указатель-сжатие
                else -> { pos += b + 1; depth++ }
            }
        }
        return len
    }

    private fun u16(buf: ByteArray, off: Int): Int =
        ((buf[off].toInt() and 0xff) shl 8) or (buf[off + 1].toInt() and 0xff)

    /**
     * Returns fewer than buf.size bytes only when the stream ends first.
     */
    private fun readFully(input: InputStream, buf: ByteArray): Int {
        var got = 0
        while (got < buf.size) {
            val n = input.read(buf, got, buf.size - got)
            if (n < 0) return got
            got += n
        }
        return got
    }

    /**
     * RSV must be zero. A domain header is 4 + 1 + N + 2 = 7 + N bytes. Returns null when the
     * header fills the whole datagram, because no DNS data is left.
     */
    private fun unwrapSocksUdp(buf: ByteArray, len: Int): ByteArray? {
        if (len < 10 || buf[0] != 0.toByte() || buf[1] != 0.toByte()) return null
        // RSV(2) FRAG(1) ATYP(1) ADDR PORT(2)
        val atyp = buf[3].toInt() and 0xff
        val headLen = when (atyp) {
            0x01 -> 10           // IPv4: 4 + 4 ADDR + 2 PORT
            0x03 -> {
                if (len < 5) return null
                7 + (buf[4].toInt() and 0xff) // домен: 4 + 1 LEN + N ADDR + 2 PORT
            }
            0x04 -> 22           // IPv6: 4 + 16 ADDR + 2 PORT
            else -> return null
        }
        if (headLen >= len) return null
        return buf.copyOfRange(headLen, len)
    }

    private fun usableIp(ip: String): Boolean {
        if (ip.startsWith("0.")) return false
        if (ip.startsWith("127.")) return false
        if (ip.startsWith("10.")) return false
        if (ip.startsWith("192.168.")) return false
        if (ip.startsWith("172.")) {
            val sec = ip.split('.').getOrNull(1)?.toIntOrNull() ?: return false
            if (sec in 16..31) return false
        }
        return ip.split('.').size == 4
    }

    private fun probeTls(p: Probe, timeoutMs: Int): Boolean {
        val proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress("", socksPort))
        val conn = URL("https://${p.host}/").openConnection(proxy) as HttpsURLConnection
        conn.connectTimeout = timeoutMs
        conn.readTimeout = timeoutMs
        // Redirects are off, so only the first response decides the result.
        conn.instanceFollowRedirects = false
        return try {
            conn.connect()
            // Любой HTTP-код, включая 404, означает что туннель и TLS работают.
            conn.responseCode in 100..599
        } catch (_: Throwable) {
            false
        } finally {
            conn.disconnect()
        }
    }

    companion object {
        /** Минимум байт, чтобы считать поток живым. */
        private const val DOWNLOAD_MIN = 64 * 1024
        /** Сколько байт читаем максимум. */
        private const val DOWNLOAD_TARGET = 192 * 1024
        private const val DOWNLOAD_URL = "https://i.ytimg.com/vi/aqz-KE-bpKQ/maxresdefault.jpg"
        private const val DESKTOP_UA =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
                "(KHTML, like Gecko) Chrome/140.0 Safari/537.36"

        /**
         * The default total of 4 matches the number of probes. Because dnsOk is false, both
         * videoOk and allPassed are false.
         */
        fun failed(total: Int = 4): Result =
            Result(successCount = 0, total = total, averageLatencyMs = null, hits = emptyList(), dnsOk = false)
    }
}
