/*
 * Runs the example end to end on the JVM. It starts a local WhepServer serving stream cam and
 * launches ExampleActivity through Robolectric with the chosen URL. It then drives the main looper
 * for three seconds and tears the Activity down. use closes the server even if a step throws.
 */
package com.allerix.sellycloudsdk.example

import android.content.Intent
import android.os.Looper
import android.view.SurfaceView
import android.view.ViewGroup
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import whepserver.WhepServer

/**
 * Not a test: hosts [ExampleActivity] under Robolectric (`mvn -B test -Pexample`). It starts the
 * WHEP server stand-in, which serves the stream "cam", and gives the Activity its URL, or the URL in
 * -Dexample.url (a value starting with "/" is a path on the stand-in server). It then creates the
 * render view's surface and runs the main looper for a few seconds, as an Android host would.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        WhepServer(setOf("cam")).use { server ->
            val given = System.getProperty("example.url").orEmpty().ifBlank { "/live/cam" }
            // A path such as the default /live/cam is joined to the server's baseUrl; anything
            // else is used as a full URL.
            val url = if (given.startsWith("/")) server.baseUrl + given else given
            println("example: playing $url")
            val intent = Intent(RuntimeEnvironment.getApplication(), ExampleActivity::class.java)
                .putExtra(ExampleActivity.EXTRA_URL, url)
            val controller = Robolectric.buildActivity(ExampleActivity::class.java, intent).setup()
            // The content view's first child is the Activity's FrameLayout, and that layout's
            // first child is the view attachRenderView added.
            val renderView = (controller.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0)
            if (renderView is SurfaceView) {
                val holder = shadowOf(renderView).fakeSurfaceHolder
                // Robolectric makes no surface by itself, so surfaceCreated is sent by hand. A
                // copy of the callback list is iterated, so callbacks that register or remove
                // others do not disturb the loop.
                holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
            }
            // This is a wall-clock loop: the looper advances 10 ms per step, and the 5 ms sleep
            // gives other threads real time to run.
            val end = System.currentTimeMillis() + 3000
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
                Thread.sleep(5)
            }
            controller.pause().stop().destroy()
        }
    }
}
