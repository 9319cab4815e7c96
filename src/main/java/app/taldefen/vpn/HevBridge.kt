/*
 * Calls static methods of the TProxyService class by reflection, invoking each with a null
 * receiver.
 */
package app.taldefen.vpn

/** Обёртка через рефлексию над классом TProxyService. */
object HevBridge {
    private const val CLASS_NAME = "com.wgtunnel.hevtunnel.TProxyService"
    /**
     * Loaded on first use; if the class is missing, every call throws.
     */
    private val clazz: Class<*> by lazy { Class.forName(CLASS_NAME) }

    fun start(configPath: String, fd: Int): Boolean =
        clazz.getMethod("TProxyStartService", String::class.java, Int::class.javaPrimitiveType)
            .invoke(null, configPath, fd) as Boolean

    fun stop(): Boolean =
        clazz.getMethod("TProxyStopService").invoke(null) as Boolean

    fun isRunning(): Boolean =
        clazz.getMethod("TProxyIsRunning").invoke(null) as Boolean

    /**
     * Safe cast: yields null when the result is not a LongArray.
     */
    fun stats(): LongArray? =
        clazz.getMethod("TProxyGetStats").invoke(null) as? LongArray
}
