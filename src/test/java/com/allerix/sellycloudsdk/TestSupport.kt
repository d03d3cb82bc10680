/*
 * Test helpers for the player tests. RecordingDelegate writes every callback as a short text line,
 * so tests can count callbacks and check their order. pumpUntil is the usual way to wait. It
 * advances Robolectric's paused main looper by 10 ms of fake time, then sleeps 5 ms of real time
 * so background threads can work, and repeats until the condition holds. playRtmp and
 * fireSurfaceCreated do the window system's part, since Robolectric never creates surfaces.
 */
package com.allerix.sellycloudsdk

import android.os.Looper
import android.view.SurfaceView
import android.widget.FrameLayout
import com.allerix.sellycloudsdk.widget.AspectRatioSurfaceView
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tv.danmaku.ijk.media.player.IjkMediaPlayer

/** Records every delegate callback as a short line, in order. */
internal class RecordingDelegate : SellyLiveVideoPlayerDelegate {
    val events = CopyOnWriteArrayList<String>()
    /**
     * Rebuilt from events on every read, so each read is a snapshot. It holds the "state X" lines
     * parsed back into enum values, in arrival order.
     */
    val states get() = events.filter { it.startsWith("state ") }.map { SellyPlayerState.valueOf(it.removePrefix("state ")) }
    val chasingUpdates = CopyOnWriteArrayList<SellyLatencyChasingUpdate>()

    fun count(event: String) = events.count { it == event }

    override fun playbackStateChanged(state: SellyPlayerState) {
        events.add("state $state")
    }

    override fun onError(error: SellyLiveError) {
        events.add("error ${error.code}")
    }

    override fun onReconnectStateChanged(isReconnecting: Boolean, detail: String?) {
        events.add("reconnecting $isReconnecting")
    }

    override fun onFirstVideoFrameRendered() {
        events.add("first video")
    }

    override fun onFirstAudioFrameRendered() {
        events.add("first audio")
    }

    override fun onLatencyChasingUpdate(update: SellyLatencyChasingUpdate) {
        chasingUpdates.add(update)
    }

    override fun onLatencyChasingReloadRequired(latencyMs: Long) {
        events.add("reload $latencyMs")
    }
}

/** Runs the main looper (on its fake clock) while background threads work, until [condition]. */
internal fun pumpUntil(timeoutMs: Long = 5000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        // The deadline uses the wall clock, not the looper's fake clock. A condition that never
        // holds fails after timeoutMs real milliseconds instead of hanging.
        check(System.currentTimeMillis() < end) { "condition not met within $timeoutMs ms" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(5)
    }
}

internal fun idleMain(millis: Long = 0) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
}

/** Plays [player] into a new RTMP view with its surface created; returns the ijkplayer's data source. */
internal fun playRtmp(player: SellyLiveVideoPlayer): String {
    val view = player.attachRenderView(FrameLayout(RuntimeEnvironment.getApplication())) as AspectRatioSurfaceView
    player.play()
    fireSurfaceCreated(view)
    // Runs a Kiwi conversion, which prepares from a coroutine on the main looper.
    idleMain()
    return IjkMediaPlayer.created.last().dataSource!!
}

/** Robolectric never creates surfaces: do the host's part and report one to the view's callbacks. */
internal fun fireSurfaceCreated(view: SurfaceView) {
    val holder = shadowOf(view).fakeSurfaceHolder
    // toList copies the callbacks first, so a callback that registers or removes callbacks does
    // not disturb the loop.
    holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
}
