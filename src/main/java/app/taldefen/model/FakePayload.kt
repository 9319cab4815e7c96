package app.taldefen.model

/**
 * Selected through DpiStrategy.fakePayload; SYNTHETIC applies when no value is given.
 */
enum class FakePayload {
    /** Synthetic TLS-like bytes. */
    SYNTHETIC,
    /** Googlevideo .bin capture. */
    GOOGLE_BIN,
    /** Fake segment with a rewritten host. */
    HOST_REWRITE
}
