package app.taldefen.model

/**
 * Every field except id, title and subtitle has a default, so a strategy or copy() names only what
 * differs.
 */
data class DpiStrategy(
    val id: String,
    val title: String,
    val subtitle: String,
    val attack: Attack = Attack.DIRECT,
    val anchor: Anchor = Anchor.SNI_MID,
    val disorderTtl: Int = 1,
    val fakeTtl: Int = 8,
    val fakeSni: String = "",
    val md5sig: Boolean = false,
    val tlsRecord: Boolean = false,
    val mixHostCase: Boolean = false,
    val udpFakeCount: Int = 0,
    val blockUdp443: Boolean = false,
    /** what bytes to use for `fake` segments */
    val fakePayload: FakePayload = FakePayload.SYNTHETIC,
    val disorderTail: Boolean = false,
    val command: String = "",
    /** gap between emitted segments */
    val delayMs: Long = 12
)
