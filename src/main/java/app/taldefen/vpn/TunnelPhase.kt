/*
 * Lifecycle phases a TunnelState reports, with STOPPED as its default.
 */
package app.taldefen.vpn

enum class TunnelPhase { STOPPED, STARTING, SELECTING, CONNECTED, ERROR }
