package app.taldefen.model

/**
 * Chosen per strategy through DpiStrategy.anchor, where SNI_MID is the default.
 */
enum class Anchor { BYTE_1, BYTE_2, SNI_START, SNI_MID, MULTI }
