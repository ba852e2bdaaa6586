/*
 * Builds the chosen activity through Robolectric's full setup and walks its view tree with the
 * Hosts helpers. It then renders the decor view into a bitmap whose size comes from the tall
 * w411dp-h2400dp qualifier.
 */
package me.melvinor.smsgateway

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.EditText
import android.widget.TextView

import java.io.File

import me.melvinor.smsgateway.glifix.PairingActivity
import me.melvinor.smsgateway.glifix.SimSettingsActivity

import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command, not a test: starts the Application and a launcher screen
 * (-Dscreen=sim for the SIM settings), prints its texts and saves a PNG of it under target/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h2400dp")
class AppStart : Hosts() {
    @Test
    fun start() {
        val sim = System.getProperty("screen") == "sim"
        val activity = Robolectric.buildActivity(if (sim) SimSettingsActivity::class.java else PairingActivity::class.java).setup().get()
        for (view in activity.views().filterIsInstance<TextView>()) {
            // An empty EditText prints its hint instead; any other empty view prints an empty
            // label.
            println("[${view.javaClass.simpleName}] ${view.text.ifEmpty { (view as? EditText)?.hint ?: "" }}")
        }
        val root = activity.window.decorView
        // The bitmap takes the decor view's laid-out size from setup(). Native graphics mode makes
        // the draw produce real pixels.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/${if (sim) "sim-settings" else "pairing"}.png")
        // PNG is lossless, so the quality of 100 is ignored. The target directory must already
        // exist, or outputStream throws FileNotFoundException.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to ${file.absolutePath}")
    }
}
