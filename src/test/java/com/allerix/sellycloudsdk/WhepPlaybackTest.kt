/*
 * Robolectric tests of WHEP playback. They drive both SellyLiveVideoPlayer and WhepClient against
 * an in-process WhepServer that serves only the stream name cam, over the stub WebRTC peer
 * connection. Each test starts a session and waits with pumpUntil for delegate or client states.
 * It then checks the requests the server logged, the tracks of the latest PeerConnection, or the
 * events RecordingDelegate wrote. Client coroutines run on the main dispatcher, so they advance
 * only while the main looper is pumped. tearDown cancels that scope and closes the server after
 * every test.
 */
package com.allerix.sellycloudsdk

import android.app.Application
import android.widget.FrameLayout
import com.allerix.sellycloudsdk.stats.RtcStatsCollector
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.webrtc.EglBase
import org.webrtc.PeerConnection
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack
import whepserver.WhepServer

@RunWith(RobolectricTestRunner::class)
class WhepPlaybackTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val server = WhepServer(setOf("cam"))
    private val delegate = RecordingDelegate()
    /**
     * SupervisorJob keeps one failing client coroutine from cancelling the others that share this
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val clientStates = mutableListOf<SCPlayerState>()
    /**
     * Always the connection created last. Tests copy it into a local before a replay, because a
     * new session creates a new connection.
     */
    private val pc get() = PeerConnection.latest!!

    @Before
    fun setUp() {
        AlleRixManager.initialize(app, "app1")
    }

    @After
    fun tearDown() {
        scope.cancel()
        server.close()
    }

    private fun startedPlayer(
        url: String = "${server.baseUrl}/live/cam",
        beforePlay: (SellyLiveVideoPlayer) -> Unit = {}
    ): SellyLiveVideoPlayer {
        val player = SellyLiveVideoPlayer.initWithUrl(app, url)
        player.delegate = delegate
        beforePlay(player)
        // beforePlay runs first, so a test can attach another view or set a stats listener
        // beforehand. The view attached here must be the WebRTC renderer.
        assertTrue(player.attachRenderView(FrameLayout(app)) is SurfaceViewRenderer)
        player.play()
        return player
    }

    private fun playing(player: SellyLiveVideoPlayer) = player.also {
        pumpUntil {
            // Both first-frame callbacks must have fired exactly once. A duplicate callback makes
            // the condition false, so pumpUntil would then time out instead of passing.
            delegate.states.lastOrNull() == SellyPlayerState.Playing && delegate.count("first video") == 1 &&
                delegate.count("first audio") == 1
        }
    }

    private fun client(): WhepClient {
        // Each client gets a fresh renderer, because a second init on the same renderer throws
        // "Already initialized".
        val renderer = SurfaceViewRenderer(app).apply { init(EglBase.create().eglBaseContext, null) }
        return WhepClient(app, scope, renderer).apply {
            setSCPlayerStateListener(object : SCPlayerStateListener {
                override fun onStateChanged(state: SCPlayerState, detail: String?) {
                    clientStates.add(state)
                }
            })
        }
    }

    /**
     * Tracks in transceiver order. The two helpers below require exactly one video track and
     * exactly one non-video track.
     */
    private fun tracks() = pc.transceivers.map { it.receiver.track() }
    private fun videoTrack() = tracks().filterIsInstance<VideoTrack>().single()
    private fun audioTrack() = tracks().single { it !is VideoTrack }

    @Test
    fun playsTheExactUrlAndReportsFirstFramesOnce() {
        playing(startedPlayer())
        // With the player's URL the request goes to that URL's own path, /live/cam, and the offer
        // carries a video section.
        assertEquals("/live/cam", server.requests.single().uri)
        assertTrue(server.requests.single().offer.contains("m=video"))
        assertEquals(1, delegate.count("first video"))
        // Two more seconds of main-looper time must bring no second first-frame callback.
        idleMain(2000)
        assertEquals(1, delegate.count("first audio"))
        assertEquals(1, delegate.count("first video"))
        assertEquals(SellyPlayerState.Connecting, delegate.states.first { it != SellyPlayerState.Idle })
    }

    @Test
    fun clientOnItsOwnRewritesRtmpAndLiveUrlsToWhep() {
        var firstFrames = 0
        val client = client().apply { setOnFirstFrameRenderedListener { firstFrames++ } }
        // An RTMP URL is rewritten to the WHEP API path. App and stream come from the path and the
        // token query is kept, so /live/cam?token=t becomes
        // /index/api/whep?app=live&stream=cam&token=t.
        client.play("rtmp://127.0.0.1:${server.port}/live/cam?token=t")
        pumpUntil { clientStates.lastOrNull() == SCPlayerState.SCPlayerStatePlaying }
        assertEquals("/index/api/whep?app=live&stream=cam&token=t", server.requests.single().uri)
        assertEquals(1, firstFrames)
        client.stop()

        // Without forceExactUrl, an HTTP URL on the same server is rewritten to /whep/<stream>,
        // here /whep/cam.
        client.play("${server.baseUrl}/live/cam")
        pumpUntil { server.requests.size == 2 }
        assertEquals("/whep/cam", server.requests[1].uri)
        client.stop()

        // forceExactUrl sends the request to the URL exactly as given.
        client.play("${server.baseUrl}/live/cam", WhepConfig(forceExactUrl = true))
        pumpUntil { server.requests.size == 3 }
        assertEquals("/live/cam", server.requests[2].uri)
    }

    @Test
    fun aRendererAttachedInPlaceOfAnotherShowsTheVideo() {
        // beforePlay attaches a second renderer in place of the first one. Playing must still
        // bring both first-frame callbacks exactly once.
        playing(startedPlayer { it.attachRenderView(FrameLayout(app)) })
    }

    @Test
    fun theClientPlaysAgainRightAfterStopLaterAndWhilePlaying() {
        val client = client()
        // Each session adds exactly one Playing state, so waiting for the count to equal sessions
        // waits for this session only.
        fun playSession(sessions: Int) {
            client.play("${server.baseUrl}/live/cam", WhepConfig(forceExactUrl = true))
            pumpUntil { clientStates.count { it == SCPlayerState.SCPlayerStatePlaying } == sessions }
        }
        playSession(1)
        client.stop()
        playSession(2)
        // The sleep gives the signaling thread time to run any close queued by the first session
        // before the check.
        Thread.sleep(300)
        // pc is the second session's connection. The stub factory closes every connection it made
        // when disposed, so disposing a factory shared with the first session would close this
        // connection too.
        assertFalse("the first session's factory is disposed without the new connection", pc.closed)
        client.stop()
        Thread.sleep(300)
        playSession(3)
        val active = pc
        // Playing again while already playing must close the active connection and start a new
        // one. Four sessions make four WHEP requests.
        playSession(4)
        assertTrue(active.closed)
        assertEquals(4, server.requests.size)
    }

    @Test
    fun anUnservedStreamIsTriedRetryCountPlusOneTimesThenFailsAndCleansUp() {
        // The server does not serve nope, so every WHEP request for it fails.
        startedPlayer("${server.baseUrl}/live/nope")
        pumpUntil { delegate.count("error player_failed") == 1 }
        // Three requests means one first attempt plus two retries before the player reports
        // player_failed.
        assertEquals(3, server.requests.size)
        assertEquals(SellyPlayerState.Failed, delegate.states.last())
        // The failed session's connection must end up closed as part of the cleanup.
        pumpUntil { pc.closed }

        val client = client()
        // retryCount 0 allows a single attempt, so exactly one more request reaches the server: 3
        // + 1 = 4.
        client.play("${server.baseUrl}/live/nope", WhepConfig(retryCount = 0))
        pumpUntil { clientStates.lastOrNull() == SCPlayerState.SCPlayerStateFailed }
        assertEquals(4, server.requests.size)
    }

    @Test
    fun iceFailureRestartsIceUntilConnectedAgain() {
        playing(startedPlayer())
        val connection = pc
        connection.raiseIceConnectionChange(PeerConnection.IceConnectionState.FAILED)
        // One ICE failure must bring one ICE restart and one Reconnecting state.
        pumpUntil { delegate.states.last() == SellyPlayerState.Reconnecting && connection.iceRestartCount == 1 }
        assertEquals(1, delegate.count("reconnecting true"))

        connection.raiseIceConnectionChange(PeerConnection.IceConnectionState.CONNECTED)
        pumpUntil { delegate.states.last() == SellyPlayerState.Playing }
        assertEquals(1, delegate.count("reconnecting false"))
        // 3.5 s of real time with the count still at 1 shows that the restart loop stopped once
        // ICE connected again.
        Thread.sleep(3500)
        assertEquals("the restart loop ended", 1, connection.iceRestartCount)
        assertFalse(connection.closed)
    }

    @Test
    fun iceRestartsEveryIntervalAndFailsOnceTheIdleTimeoutPasses() {
        // With a 3500 ms idle timeout and ICE left FAILED, the client restarts ICE exactly twice,
        // then reports Failed and closes the connection.
        val client = client().apply { setIdleTimeoutMs(3500) }
        client.play("${server.baseUrl}/live/cam", WhepConfig(forceExactUrl = true))
        pumpUntil { clientStates.lastOrNull() == SCPlayerState.SCPlayerStatePlaying }
        val connection = pc
        connection.raiseIceConnectionChange(PeerConnection.IceConnectionState.FAILED)
        // The longer timeout leaves room for both restarts and the idle timeout to pass.
        pumpUntil(timeoutMs = 10_000) { clientStates.last() == SCPlayerState.SCPlayerStateFailed }
        assertEquals(2, connection.iceRestartCount)
        assertTrue(connection.closed)
    }

    @Test
    fun statsListenerGetsSnapshotsComputedFromTheReport() {
        val before = mutableListOf<RtcStatsCollector.RtcStatsSnapshot>()
        playing(startedPlayer { it.setStatsListener { snapshot -> before.add(snapshot) } })
        // The stub's bytesReceived grows by 1,000,000 / 8 = 125,000 bytes per connected second for
        // video and by 32,000 / 8 = 4,000 for audio. That matches the asserted 1000 and 32 kbps.
        // The first snapshot must report 0.
        pumpUntil { before.size >= 3 }
        val snapshot = before.last()
        assertEquals(1000L, snapshot.videoBitrateKbps)
        assertEquals(32L, snapshot.audioBitrateKbps)
        assertEquals(640 to 360, snapshot.videoWidth to snapshot.videoHeight)
        assertEquals(30.0, snapshot.videoFps, 0.0)
        assertEquals(0L, before.first().videoBitrateKbps)

        val after = mutableListOf<RtcStatsCollector.RtcStatsSnapshot>()
        val client = client()
        client.play("${server.baseUrl}/live/cam", WhepConfig(forceExactUrl = true))
        // The listener is set here only after play is called, and it must still receive snapshots.
        client.setStatsListener { after.add(it) }
        pumpUntil { after.size >= 2 }
        assertEquals(1000L, after.last().videoBitrateKbps)
    }

    @Test
    fun pauseResumeMuteAndStopReachTheTracks() {
        val player = playing(startedPlayer())
        player.pause()
        assertEquals(SellyPlayerState.Paused, delegate.states.last())
        // Pause must disable both received tracks. A seek on this live WebRTC stream is refused.
        assertFalse(videoTrack().enabled())
        assertFalse(audioTrack().enabled())
        assertFalse(player.seekBy(1000))

        // A mute set while paused must keep audio disabled after play re-enables video. Unmuting
        // then re-enables audio.
        player.setMuted(true)
        player.play()
        assertEquals(SellyPlayerState.Playing, delegate.states.last())
        assertTrue(videoTrack().enabled())
        assertFalse(audioTrack().enabled())
        player.setMuted(false)
        assertTrue(audioTrack().enabled())

        val connection = pc
        // Stop closes the connection at once. A later play builds a new connection and sends a
        // second WHEP request.
        player.stop()
        assertEquals(SellyPlayerState.Stopped, delegate.states.last())
        assertTrue(connection.closed)
        player.play()
        pumpUntil { delegate.states.last() == SellyPlayerState.Playing }
        assertNotSame(connection, pc)
        assertEquals(2, server.requests.size)
    }

    @Test
    fun videoComesBackAfterPauseThroughANewProxySink() {
        var frames = 0
        val player = playing(startedPlayer())
        val renderer = player.getRenderView() as SurfaceViewRenderer
        player.pause()
        player.play()
        // The listener is added only after resume. The stub renderer passes one frame to it and
        // only while initialised, so frames must reach this same renderer again.
        renderer.addFrameListener({ frames++ }, 1f, null)
        pumpUntil { frames == 1 }
    }
}
