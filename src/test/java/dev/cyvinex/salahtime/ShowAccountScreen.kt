/*
 * Renders the account screen in a 400 by 900 dp window with Robolectric's native graphics, prints
 * its full semantics tree and writes the drawn decor view out as a lossless PNG.
 */
package dev.cyvinex.salahtime

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import java.io.File
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start: opens the app against the stub server, prints what the account screen shows
 * and saves it as target/account-screen.png. Run it with -Dtest=ShowAccountScreen.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h900dp")
class ShowAccountScreen : AppTest() {
    @Test
    fun show() {
        launch()
        waitFor("Prefer email instead?")
        // Passing Int.MAX_VALUE as the depth keeps nested nodes from being cut off in the
        // printout.
        println(compose.onRoot().printToString(Int.MAX_VALUE))
        scenario.onActivity {
            val view = it.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/account-screen.png").outputStream().use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) }
        }
    }
}
