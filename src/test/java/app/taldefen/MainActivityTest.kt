/*
 * Starts MainActivity under Robolectric with native graphics and reads the texts from the Compose
 * semantics tree to check the off state and every strategy title. It then saves a PNG screenshot
 * under target/screenshots. Each test ends by draining the main looper, so queued work does not
 * spill into the next test.
 */
package app.taldefen

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import app.taldefen.model.StrategyCatalog
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {

    @After fun drain() = shadowOf(Looper.getMainLooper()).idle()

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Depth-first search of the view tree for the first view that is a Compose root.
     */
    private fun composeRoot(v: View): ViewRootForTest? =
        v as? ViewRootForTest ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { composeRoot(g.getChildAt(it)) } }

    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + children.flatMap { it.texts() }

    @Test
    fun screenShowsStateAndStrategies() = Robolectric.buildActivity(MainActivity::class.java).use { controller ->
        val activity = controller.setup().get()
        // Advances the paused main looper so the first composition and the state collection run
        // before the tree is read.
        idle(100)
        val root = composeRoot(activity.window.decorView) ?: error("no compose root")
        val texts = root.semanticsOwner.rootSemanticsNode.texts()
        assertTrue(texts.toString(), "Выключено" in texts && "Включить" in texts)
        // Checked against the joined text because the chosen card prefixes its title with "● ",
        // which an exact list match would miss.
        StrategyCatalog.all.forEach { assertTrue(it.title, it.title in texts.joinToString()) }

        // draw once so layout runs, let animations settle, then draw for real
        val decor = activity.window.decorView
        // Bitmap size comes from the decor view, so layout must already have run; the first draw
        // and the one-second idle let layout and animations settle before the saved draw.
        fun draw() = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888).also { decor.draw(Canvas(it)) }
        draw()
        idle(1000)
        val out = File("target/screenshots/main.png").apply { parentFile.mkdirs() }
        out.outputStream().use { draw().compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertTrue(out.length() > 0)
    }
}
