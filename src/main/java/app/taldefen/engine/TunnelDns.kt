package app.taldefen.engine

/**
 * DNS server used to resolve upstream hosts for tunneled flows.
 * Kept as a raw IP (Quad9) so that reaching it needs no lookup of its own.
 */
object TunnelDns {
    /**
     * Volatile so a changed server is seen by other threads without locking.
     */
    @Volatile
    var server: String = "9.9.9.9"
}
