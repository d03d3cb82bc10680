/*
 * Hosts one SellyLiveVideoPlayer for the Activity's lifetime. onCreate sets up the SDK and builds
 * the player from the intent extra. It then wires a delegate that prints to standard output, puts
 * the render view into a FrameLayout content view and starts playback. onDestroy releases the
 * player. AlleRixManager is initialized before the player is built because new players read the
 * runtime configuration it writes.
 */
package com.allerix.sellycloudsdk.example

import android.app.Activity
import android.os.Bundle
import android.widget.FrameLayout
import com.allerix.sellycloudsdk.AlleRixManager
import com.allerix.sellycloudsdk.SellyLatencyChasingUpdate
import com.allerix.sellycloudsdk.SellyLiveError
import com.allerix.sellycloudsdk.SellyLiveVideoPlayer
import com.allerix.sellycloudsdk.SellyLiveVideoPlayerDelegate
import com.allerix.sellycloudsdk.SellyPlayerState

/**
 * Plays the URL it is given (extra "url") full screen and prints every player callback.
 */
class ExampleActivity : Activity() {
    /**
     * Stays unset when the intent carries no URL, which is why onDestroy checks isInitialized
     * first.
     */
    private lateinit var player: SellyLiveVideoPlayer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = FrameLayout(this)
        setContentView(container)

        AlleRixManager.initialize(this, "example")
        // Without the extra, finish() is called and onCreate returns, so no player, delegate or
        // view is set up.
        player = SellyLiveVideoPlayer.initWithUrl(this, intent.getStringExtra(EXTRA_URL) ?: return finish())
        player.delegate = object : SellyLiveVideoPlayerDelegate {
            override fun playbackStateChanged(state: SellyPlayerState) = println("state: $state")
            override fun onError(error: SellyLiveError) = println("error: ${error.code} ${error.message}")
            override fun onReconnectStateChanged(isReconnecting: Boolean, detail: String?) =
                println("reconnecting: $isReconnecting ($detail)")
            override fun onFirstVideoFrameRendered() = println("first video frame")
            override fun onFirstAudioFrameRendered() = println("first audio frame")
            override fun onLatencyChasingUpdate(update: SellyLatencyChasingUpdate) =
                println("latency chasing: ${update.latencyMs} ms at ${update.speed}x")
            override fun onLatencyChasingReloadRequired(latencyMs: Long) = println("reload required: $latencyMs ms")
        }
        player.attachRenderView(container)
        player.play()
    }

    override fun onDestroy() {
        // Release runs before super.onDestroy, while the Activity and its views still exist.
        if (::player.isInitialized) player.release()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_URL = "url"
    }
}
