package com.dallelor.smartwear

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import backend.BackendServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/**
 * The app's start under Robolectric, its host (README: `mvn -B test -Dtest=AppStart`, with
 * `-Drobolectric.graphicsMode=NATIVE` for a true picture on x86_64): the backend replacement and
 * the stand-in earbuds run, the manifest's launcher intent starts the app, each activity it starts is started in
 * turn, and once the app settles the activity in front is printed and the screen saved as target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = [EarbudShadow::class])
class AppStart {
    @Test
    fun start() {
        val server = BackendServer.start(0)
        System.setProperty("smartwear.backend", server.url())
        val app = RuntimeEnvironment.getApplication()
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var front: Activity? = null
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<Activity>
            front = Robolectric.buildActivity(cls, intent).setup().get()
            settle(4000)
            intent = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component != null }
        }
        println("Activity in front: " + front!!.javaClass.name)
        val root = front.window.decorView
        val screen = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(screen)
        root.draw(canvas)
        shadowOf(app).latestPopupWindow?.takeIf { it.isShowing }?.contentView?.rootView?.let {
            println("Popup showing over it")
            canvas.translate((root.width - it.width) / 2f, (root.height - it.height) / 2f)
            it.draw(canvas)
        }
        File("target/screen.png").outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved: target/screen.png")
        server.stop()
    }
}
