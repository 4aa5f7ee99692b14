/*
 * Runs the app once under Robolectric against an in-process MessengerServer, whose url is given to
 * ApiClient before MainActivity is set up. After the main looper is drained, the decor view is
 * drawn into a PNG under target, and the text of every visible non-blank TextView is printed in
 * view-tree order.
 */
package com.selvevik.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.selvevik.app.data.ApiClient
import com.selvevik.app.ui.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import server.MessengerServer
import java.io.File

/** Starts the app (README): the server stand-in, then MainActivity; saves a screenshot and prints the visible texts. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val server = MessengerServer.start()
        ApiClient.baseUrl = server.url()
        println("messenger server stand-in: ${server.url()}")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Idling lets posted work run first, so the screenshot and the texts show the settled
        // screen.
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        // The bitmap takes the decor view's laid-out size; if either size were zero, createBitmap
        // would throw.
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        val file = File("target/start-screen.png")
        file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
        texts(root).forEach { println(it) }
        server.close()
    }

    private fun texts(v: View): List<String> = when {
        // isShown is false when the view or any ancestor is hidden, so a hidden group is skipped
        // together with all its children.
        !v.isShown -> emptyList()
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        v is TextView && v.text.isNotBlank() -> listOf(v.text.toString())
        else -> emptyList()
    }
}
