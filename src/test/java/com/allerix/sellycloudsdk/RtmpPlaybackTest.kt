/*
 * Drives RtmpPlayer and SellyLiveVideoPlayer in RTMP mode. Each test raises info, error, size and
 * completion events on the newest IjkMediaPlayer. It then checks the states, delegate events,
 * retries and layout that follow. Retries are observed by counting IjkMediaPlayer.created after
 * idleMain, since each attempt adds a player. startedPlayer goes through the public player and a
 * surface callback. standalone builds RtmpPlayer directly and records raw SCPlayerState values.
 */
package com.allerix.sellycloudsdk

import android.app.Application
import android.content.Context
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View.MeasureSpec
import android.widget.FrameLayout
import com.allerix.sellycloudsdk.widget.AspectRatioSurfaceView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tv.danmaku.ijk.media.player.IjkMediaPlayer

@RunWith(RobolectricTestRunner::class)
class RtmpPlaybackTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val url = "rtmp://127.0.0.1/live/cam"
    private val delegate = RecordingDelegate()
    private val states = mutableListOf<SCPlayerState>()
    /**
     * Always the latest player, since each retry or reconnect adds one to created.
     */
    private val ijk get() = IjkMediaPlayer.created.last()

    @Before
    fun setUp() {
        IjkMediaPlayer.created.clear()
        AlleRixManager.initialize(app, "app1")
    }

    private fun startedPlayer(): Pair<SellyLiveVideoPlayer, FrameLayout> {
        val player = SellyLiveVideoPlayer.initWithUrl(app, url)
        player.delegate = delegate
        val container = FrameLayout(app)
        val view = player.attachRenderView(container) as AspectRatioSurfaceView
        player.play()
        assertTrue("play waits for the surface", IjkMediaPlayer.created.isEmpty())
        fireSurfaceCreated(view)
        return player to container
    }

    /**
     * Builds RtmpPlayer without a view and calls prepareAsync, so created already holds one player
     * when this returns.
     */
    private fun standalone(config: PlayerConfig = PlayerConfig.forRtmpLive()) = RtmpPlayer(app, config).apply {
        setSCPlayerStateListener(object : SCPlayerStateListener {
            override fun onStateChanged(state: SCPlayerState, detail: String?) {
                states.add(state)
            }
        })
        prepareAsync(url)
    }

    @Test
    fun playsOnceTheSurfaceExistsAndReportsFramesSizeAndCompletion() {
        val (player, container) = startedPlayer()
        assertEquals(url, ijk.dataSource)
        // The live setup enables chasing and sets a 20 MiB buffer limit.
        assertEquals(1L, ijk.options["${IjkMediaPlayer.OPT_CATEGORY_PLAYER}:chasing-enabled"])
        assertEquals(20L * 1024 * 1024, ijk.options["${IjkMediaPlayer.OPT_CATEGORY_FORMAT}:max_buffer_size"])
        assertEquals(IjkMediaPlayer.State.PREPARING, ijk.state)
        assertEquals(SellyPlayerState.Connecting, delegate.states.last())

        ijk.raiseInfo(10006)
        assertEquals(SellyPlayerState.Playing, delegate.states.last())
        // Each event is raised twice, yet the checks below expect one callback each and one
        // Playing state.
        repeat(2) {
            ijk.raiseInfo(3)
            ijk.raiseInfo(10002)
        }
        idleMain()
        assertEquals(1, delegate.count("first video"))
        assertEquals(1, delegate.count("first audio"))
        assertEquals(1, delegate.count("state Playing"))

        ijk.raiseVideoSizeChanged(1280, 720, 1, 1)
        val square = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY)
        container.measure(square, square)
        val view = player.getRenderView()!!
        assertEquals(1000, view.measuredWidth)
        // 1280x720 at 1:1 in a 1000 px square: width binds, so the height is 1000 / (1280 / 720) =
        // 562.5, rounded to 563.
        assertEquals(563, view.measuredHeight)

        ijk.raiseCompletion()
        assertEquals(SellyPlayerState.Stopped, delegate.states.last())
    }

    @Test
    fun firstVideoFrameAloneGivesPlaying() {
        startedPlayer()
        ijk.raiseInfo(3)
        idleMain()
        // Info 3 alone moves Connecting to Playing, after an initial Idle.
        assertEquals(listOf(SellyPlayerState.Idle, SellyPlayerState.Connecting, SellyPlayerState.Playing), delegate.states)
        assertEquals(1, delegate.count("first video"))
    }

    @Test
    fun errorsRetryAfterTheDelayUntilTheBudgetIsSpentThenFail() {
        startedPlayer()
        ijk.raiseError(-10000)
        assertEquals(SellyPlayerState.Reconnecting, delegate.states.last())
        assertEquals(1, delegate.count("reconnecting true"))
        // No retry player exists after idleMain(4999); each later idleMain(5000) brings one.
        idleMain(4999)
        assertEquals(1, IjkMediaPlayer.created.size)
        // Three retries reuse the same URL, and the error on the fourth player spends the budget
        // and gives Failed.
        repeat(3) {
            idleMain(5000)
            assertEquals(it + 2, IjkMediaPlayer.created.size)
            assertEquals(url, ijk.dataSource)
            ijk.raiseError(-10000)
        }
        assertEquals(SellyPlayerState.Failed, delegate.states.last())
        // Reconnecting is entered once and left once, and one player_failed error is reported,
        // though four errors were raised.
        assertEquals(listOf("reconnecting true", "reconnecting false"), delegate.events.filter { it.startsWith("reconnecting") })
        assertEquals(1, delegate.count("error player_failed"))
        assertEquals(1, delegate.count("state Reconnecting"))
    }

    @Test
    fun stopOrReleaseDuringTheRetryDelayStartsNoNewPlayer() {
        // Stop during the 100 ms delay cancels the pending retry.
        val player = standalone(PlayerConfig(retryDelayMs = 100))
        ijk.raiseError(1)
        player.stop()
        idleMain(1000)
        assertEquals(1, IjkMediaPlayer.created.size)
        // reconnect still works after stop, making the second player. release during the next
        // delay cancels that retry too, and neither path reports Failed.
        player.reconnect()
        idleMain(100)
        ijk.raiseError(1)
        player.release()
        idleMain(1000)
        assertEquals(2, IjkMediaPlayer.created.size)
        assertFalse(SCPlayerState.SCPlayerStateFailed in states)
    }

    @Test
    fun aViewWhoseSurfaceAlreadyExistsPlaysAtOnce() {
        val player = SellyLiveVideoPlayer.initWithUrl(app, url)
        // The holder already has a surface, so play creates the IjkMediaPlayer without waiting for
        // surfaceCreated.
        player.setRenderView(ShownSurfaceView(app))
        player.play()
        assertEquals(url, ijk.dataSource)
    }

    @Test
    fun streamFoundRestoresTheRetryBudgetAndManualReconnectRestartsIt() {
        val player = standalone(PlayerConfig(maxRetryCount = 1, retryDelayMs = 100))
        ijk.raiseError(1)
        idleMain(100)
        // Info 10006 after the first retry restores the single retry, so the next error retries
        // again (Connecting) instead of failing.
        ijk.raiseInfo(10006)
        ijk.raiseError(1)
        assertEquals(SCPlayerState.SCPlayerStateConnecting, states.last())
        idleMain(100)
        ijk.raiseError(1)
        assertEquals(SCPlayerState.SCPlayerStateFailed, states.last())

        // The manual reconnect makes a fourth player with the same URL, and its first error goes
        // straight to Failed.
        player.reconnect()
        idleMain(100)
        assertEquals(4, IjkMediaPlayer.created.size)
        assertEquals(url, ijk.dataSource)
        ijk.raiseError(1)
        assertEquals(SCPlayerState.SCPlayerStateFailed, states.last())
    }

    @Test
    fun vodConfigSetsItsOptionsAndNeverReconnects() {
        // The VOD config turns chasing and frame dropping off and caps max-fps at 60. It fails on
        // the first error, and no retry appears even after 10 s.
        standalone(PlayerConfig.forVod())
        assertEquals(0L, ijk.options["${IjkMediaPlayer.OPT_CATEGORY_PLAYER}:chasing-enabled"])
        assertEquals(60L, ijk.options["${IjkMediaPlayer.OPT_CATEGORY_PLAYER}:max-fps"])
        assertEquals(0L, ijk.options["${IjkMediaPlayer.OPT_CATEGORY_PLAYER}:framedrop"])
        ijk.raiseError(1)
        assertEquals(SCPlayerState.SCPlayerStateFailed, states.last())
        idleMain(10_000)
        assertEquals(1, IjkMediaPlayer.created.size)
    }

    @Test
    fun latencyChasingUpdatesAndOneReloadPerPrepare() {
        startedPlayer()
        // Info 10110 at 4500 ms yields speed 1.4 at tier 2. Two 10112 infos at 9000 ms give a
        // single reload request.
        ijk.raiseInfo(10110, 4500)
        repeat(2) { ijk.raiseInfo(10112, 9000) }
        idleMain()
        val update = delegate.chasingUpdates.single()
        assertEquals(1.4f, update.speed)
        assertEquals(2, update.tier)
        assertEquals(4500L, update.latencyMs)
        assertEquals(1, delegate.count("reload 9000"))
    }

    @Test
    fun chasingTiersStartAtTheirThresholds() {
        val updates = mutableListOf<SellyLatencyChasingUpdate>()
        standalone().setOnLatencyChasingUpdateListener { updates.add(it) }
        // Traced tiers: 1999 gives tier 0 at 1.0x; 2000 and 3999 give tier 1 at 1.2x; 4000 gives
        // tier 2 at 1.4x; 7000 gives tier 3 at 1.6x.
        listOf(1999, 2000, 3999, 4000, 7000).forEach { ijk.raiseInfo(10111, it) }
        assertEquals(listOf(0, 1, 1, 2, 3), updates.map { it.tier })
        assertEquals(listOf(1.0f, 1.2f, 1.2f, 1.4f, 1.6f), updates.map { it.speed })
    }

    @Test
    fun firstFramesAreReportedOncePerPrepare() {
        var video = 0
        var audio = 0
        val player = standalone(PlayerConfig(retryDelayMs = 100)).apply {
            setOnFirstFrameRenderedListener { video++ }
            setOnFirstAudioFrameRenderedListener { audio++ }
        }
        // Repeated reports count once per prepare, and the reconnect starts a new prepare that
        // counts again. This gives 2 video, 2 audio and 2 Playing.
        repeat(2) { ijk.raiseInfo(3); ijk.raiseInfo(10002) }
        player.reconnect()
        idleMain(100)
        repeat(2) { ijk.raiseInfo(3); ijk.raiseInfo(10002) }
        assertEquals(2, video)
        assertEquals(2, audio)
        assertEquals(2, states.count { it == SCPlayerState.SCPlayerStatePlaying })
    }

    @Test
    fun controlsPauseResumeSeekMuteAndStop() {
        val (player, _) = startedPlayer()
        ijk.raiseInfo(10006)
        // Pause and resume act on the same IjkMediaPlayer instead of building a new one.
        player.pause()
        assertEquals(SellyPlayerState.Paused, delegate.states.last())
        assertEquals(IjkMediaPlayer.State.PAUSED, ijk.state)
        player.play()
        assertEquals(SellyPlayerState.Playing, delegate.states.last())
        assertEquals(IjkMediaPlayer.State.STARTED, ijk.state)
        assertEquals(1, IjkMediaPlayer.created.size)

        ijk.seekTo(3000)
        // Seeking 5000 ms back from 3000 stops at 0, and seekBy still returns true.
        assertTrue(player.seekBy(-5000))
        assertEquals(0L, ijk.currentPosition)

        player.setMuted(true)
        assertEquals(0f to 0f, ijk.volume)
        ijk.raiseError(1)
        // Mute carries over to the retry player, which starts with volume 0 on both channels.
        idleMain(5000)
        assertEquals(2, IjkMediaPlayer.created.size)
        assertEquals(0f to 0f, ijk.volume)

        ijk.raiseInfo(10006)
        player.stop()
        assertEquals(SellyPlayerState.Stopped, delegate.states.last())
        assertEquals(IjkMediaPlayer.State.STOPPED, ijk.state)
    }
}

/** A view already on screen: its surface exists, so adding a callback brings no surfaceCreated. */
private class ShownSurfaceView(context: Context) : SurfaceView(context) {
    /**
     * A Surface built from a SurfaceTexture, returned as the holder's surface from the start.
     */
    private val shown = Surface(SurfaceTexture(0))

    /**
     * Forwards every holder call to the real holder except getSurface.
     */
    override fun getHolder(): SurfaceHolder = object : SurfaceHolder by super.getHolder() {
        override fun getSurface() = shown
    }
}
