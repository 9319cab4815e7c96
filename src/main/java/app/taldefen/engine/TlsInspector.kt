package app.taldefen.engine

/**
 * Locates the SNI hostname inside a TLS ClientHello held in `data[0, length)`.
 * Returns a byte range or null. Trusts the caller (fails closed otherwise).
 */
object TlsInspector {

    data class ByteRange(val start: Int, val endExclusive: Int) {
        val length: Int get() = endExclusive - start
    }

    /** SNI range, falling back to HTTP `Host:` for plain-HTTP flows. */
    fun findHostRange(data: ByteArray, length: Int = data.size): ByteRange? =
        findTlsSniRange(data, length) ?: findHttpHostRange(data, length)

    fun findTlsSniRange(data: ByteArray, length: Int = data.size): ByteRange? {
        // TLS record: type(1)=0x16 handshake, version(2), length(2); handshake: type(1)=0x01, len(3)
        if (length < 9 || u8(data, 0) != 0x16 || u8(data, 5) != 0x01) return null

        // 5 + 1 + 3 + 2 + 32 = 43, the offset of the session id length byte.
        var p = 43 // record header(5) + type(1)+len(3)+version(2)+random(32) of the handshake
        if (p > length) return null
        // The session id length byte itself must lie inside the data.
        if (p >= length) return null
        p += 1 + u8(data, p) // session id
        if (p + 2 > length) return null
        p += 2 + u16(data, p) // cipher suites
        if (p >= length) return null
        p += 1 + u8(data, p) // compression methods
        if (p + 2 > length) return null

        // Clamped to length so a ClientHello split across reads is scanned only as far as
        // received.
        val extEnd = minOf(length, p + 2 + u16(data, p))
        p += 2
        while (p + 4 <= extEnd) {
            val extType = u16(data, p)
            val extLen = u16(data, p + 2)
            p += 4
            // An extension running past the block stops the search rather than reading outside it.
            if (p + extLen > extEnd) return null
            // Type 0 is server_name; 5 bytes fit list length(2), name type(1) and name length(2).
            if (extType == 0x0000 && extLen >= 5) {
                var q = p + 2 // skip ServerNameList length
                val nameListEnd = minOf(p + extLen, q + u16(data, p))
                while (q + 3 <= nameListEnd) {
                    val nameType = u8(data, q)
                    q += 1
                    val nameLen = u16(data, q)
                    q += 2
                    if (q + nameLen > nameListEnd) return null
                    // The range excludes the length prefix and is the first non-empty host_name
                    // entry.
                    if (nameType == 0x00 && nameLen > 0) return ByteRange(q, q + nameLen)
                    q += nameLen
                }
            }
            p += extLen
        }
        return null
    }

    /** Only inspects the first `length` bytes; fails closed on anything unusual. */
    fun findHttpHostRange(data: ByteArray, length: Int = data.size): ByteRange? {
        // Shorter data is not treated as a request.
        if (length < 16) return null
        var i = 0
        while (i < length) {
            var eol = i
            while (eol + 1 < length && !(data[eol] == '\r'.code.toByte() && data[eol + 1] == '\n'.code.toByte())) {
                eol++
            }
            // An empty line at i ends the headers with no Host found.
            if (eol <= i) return null
            val colon = indexOf(data, ':'.code.toByte(), i, eol)
            if (colon > i) {
                val nameStr = String(data, i, colon - i, Charsets.US_ASCII)
                if (nameStr.equals("Host", ignoreCase = true)) {
                    var h = colon + 1
                    // Only leading blanks are skipped; trailing ones stay in the range.
                    while (h < eol && (data[h] == ' '.code.toByte() || data[h] == '\t'.code.toByte())) h++
                    if (h < eol) return ByteRange(h, eol)
                }
            }
            i = eol + 2
            if (i >= length) return null
        }
        return null
    }

    private fun indexOf(data: ByteArray, needle: Byte, start: Int, end: Int): Int {
        var i = start
        while (i < end) {
            if (data[i] == needle) return i
            i++
        }
        return -1
    }

    private fun u8(a: ByteArray, p: Int): Int = a[p].toInt() and 0xFF
    /**
     * Big-endian, as TLS length fields are.
     */
    private fun u16(a: ByteArray, p: Int): Int = (u8(a, p) shl 8) or u8(a, p + 1)
}
