package com.telrator.accuradio

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.telrator.accuradio.ui.login.LoginActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * The start command (README): the local radio service and the app at its launcher under
 * Robolectric, Android's stand-in here. Prints what each screen it opens shows and saves a PNG of
 * it in target/screens where Robolectric's native graphics run. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        AppHost.start()
        println("radio service: ${AppHost.server.url()}")
        val launcher = Robolectric.buildActivity(LoginActivity::class.java).create()
        var activity: Activity = launcher.get()
        if (!activity.isFinishing) launcher.start().resume().visible()
        // An activity that finishes at once hands on to the one it started, as Android does.
        while (activity.isFinishing) {
            val next = shadowOf(activity).nextStartedActivity ?: break
            activity = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next)
                .setup().visible().get()
        }
        repeat(20) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(100)
        }
        show(activity)
        AppHost.server.stop()
    }

    private fun show(activity: Activity) {
        println("== ${activity.javaClass.simpleName} (${activity.title})")
        print(activity.window.decorView, "  ")
        val root = activity.window.decorView
        try {
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val file = File("target/screens/${activity.javaClass.simpleName}.png")
            file.parentFile.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("saved ${file.path}")
        } catch (e: Throwable) {
            println("no picture: ${e.message}")
        }
    }

    private fun print(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        val id = if (view.id > 0) try { view.resources.getResourceEntryName(view.id) } catch (e: Exception) { "" } else ""
        when (view) {
            is EditText -> println("$indent[field $id] ${view.text.ifEmpty { view.hint ?: "" }}")
            is Button -> println("$indent[button $id] ${view.text}")
            is TextView -> if (view.text.isNotBlank()) println("$indent${view.text}")
            is ImageView -> if (view.isClickable) println("$indent[image button $id]")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i), "$indent  ")
    }
}
