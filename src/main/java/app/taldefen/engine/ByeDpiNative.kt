package app.taldefen.engine

/** JNI bridge to the ByeDPI proxy engine. */
object ByeDpiNative {
    /**
     * The library loads on first access to this object. If loading fails, that access throws.
     */
    init {
        System.loadLibrary("byedpi")
    }

    /** Starts the engine with command-line style arguments. */
    external fun nativeStart(args: Array<String>): Int

    /** Stops the running engine. */
    external fun nativeStop()
}
