package app.taldefen.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Dark scheme only: TaldeFenTheme never picks a light palette, so every screen uses these colours
 * whatever the system setting.
 */
private val FlowColors = darkColorScheme(
    primary = Color(0xFFFFC56A),
    onPrimary = Color(0xFF3A2208),
    secondary = Color(0xFFE7B4FF),
    tertiary = Color(0xFFFF8A62),
    background = Color(0xFF160C1E),
    onBackground = Color(0xFFFFF4E8),
    surface = Color(0xFF2C1836),
    onSurface = Color(0xFFFFF4E8),
    surfaceVariant = Color(0xFF3C2448),
    onSurfaceVariant = Color(0xFFE6D3C8),
    error = Color(0xFFFF8B96)
)

@Composable
fun TaldeFenTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = FlowColors, content = content)
}
