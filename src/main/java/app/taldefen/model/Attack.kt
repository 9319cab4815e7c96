package app.taldefen.model

/**
 * DpiStrategy defaults to DIRECT, so a strategy without an attack passes through.
 */
enum class Attack {
    /** pass-through, no DPI evasion */
    DIRECT,

    /** TCP segmentation */
    SPLIT,

    /** segments sent out of order */
    DISORDER,

    /** out-of-band data */
    OOB,

    /** oob + disorder combined */
    DISOOB,

    /** fake request sent first */
    FAKE
}
