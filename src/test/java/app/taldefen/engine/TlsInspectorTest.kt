/*
 * Plain JUnit tests for TlsInspector: findHostRange finds the SNI of a ClientHello or the Host
 * header of an HTTP request, and the finders return null when the data given is cut short. text()
 * turns a returned ByteRange into the string it covers and passes null through.
 */
package app.taldefen.engine

import app.taldefen.clientHello
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class TlsInspectorTest {
    private fun ByteArray.text(range: TlsInspector.ByteRange?) = range?.let { String(this, it.start, it.length) }

    @Test fun findsSniOfClientHello() {
        val hello = clientHello("rr1.googlevideo.com")
        assertEquals("rr1.googlevideo.com", hello.text(TlsInspector.findHostRange(hello)))
    }

    @Test fun findsHostHeaderOfHttpRequest() {
        // A lower-case header name with two spaces before the value still gives "example.com".
        val request = "GET / HTTP/1.1\r\nUser-Agent: x\r\nhost:  example.com\r\n\r\n".toByteArray()
        assertEquals("example.com", request.text(TlsInspector.findHostRange(request)))
        // A Host line after the blank line that ends the headers is not found.
        assertNull(TlsInspector.findHostRange("GET / HTTP/1.1\r\n\r\nHost: late.example\r\n".toByteArray()))
    }

    @Test fun truncatedDataGivesNull() {
        val hello = clientHello("rr1.googlevideo.com")
        // The second argument limits how many bytes are searched: cutting 5 bytes off the end, or
        // keeping only 40, leaves the SNI incomplete, and 10 bytes of a request line hold no Host
        // header.
        assertNull(TlsInspector.findTlsSniRange(hello, hello.size - 5))
        assertNull(TlsInspector.findTlsSniRange(hello, 40))
        assertNull(TlsInspector.findHttpHostRange("GET / HTTP/1.1\r\n".toByteArray(), 10))
    }
}
