/*
 * Covers SellyLiveVideoPlayer's URL building from a stream id, its input checks, and how render
 * views are created and chosen. Each test gets its own WhepServer for RTC playback, closed in
 * tearDown. setUp gives AlleRixManager app id app1 and a vhost, so stream-id players have both.
 */
package com.allerix.sellycloudsdk

import android.app.Application
import android.widget.FrameLayout
import android.widget.TextView
import com.allerix.sellycloudsdk.widget.AspectRatioSurfaceView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.webrtc.PeerConnection
import org.webrtc.SurfaceViewRenderer
import tv.danmaku.ijk.media.player.IjkMediaPlayer
import whepserver.WhepServer

@RunWith(RobolectricTestRunner::class)
class SellyLiveVideoPlayerTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val server = WhepServer(setOf("cam1"))

    @Before
    fun setUp() {
        IjkMediaPlayer.created.clear()
        AlleRixManager.initialize(app, "app1", AlleRixConfig(vhost = "live.example.com"))
    }

    @After
    fun tearDown() = server.close()

    @Test
    fun streamIdBuildsTheRtmpUrlFromTheArgumentsAndTheInitConfig() {
        // Spaces around the stream id are trimmed. The URL has the vhost as host, then app id and
        // stream id as the path, then token and vhost as query parameters.
        val player = SellyLiveVideoPlayer.initWithStreamId(app, " cam1 ")
        player.token = "t1"
        player.prepareToPlay()
        assertEquals("rtmp://live.example.com/app1/cam1?token=t1&vhost=live.example.com", playRtmp(player))

        // Explicit vhost and appName replace the initialized ones, and the token is URL-encoded: a
        // b&c becomes a+b%26c.
        val explicit = SellyLiveVideoPlayer.initWithStreamId(app, "cam2", vhost = "v.example.com", appName = "show")
        explicit.token = "a b&c"
        assertEquals("rtmp://v.example.com/show/cam2?token=a+b%26c&vhost=v.example.com", playRtmp(explicit))
    }

    @Test
    fun streamIdInRtcModePostsToTheHttpUrl() {
        val vhost = "127.0.0.1:${server.port}"
        val player = SellyLiveVideoPlayer.initWithStreamId(app, "cam1", SellyLiveMode.RTC, vhost = vhost)
        val delegate = RecordingDelegate()
        player.delegate = delegate
        assertTrue(player.attachRenderView(FrameLayout(app)) is SurfaceViewRenderer)
        player.play()
        pumpUntil { delegate.states.lastOrNull() == SellyPlayerState.Playing }
        // Without a token only vhost is appended, its colon encoded as %3A, after an app id then
        // stream id path.
        assertEquals("/app1/cam1?vhost=127.0.0.1%3A${server.port}", server.requests.single().uri)
    }

    @Test
    fun blankVhostOrAppIsAStateErrorAndBlankStreamIdAnArgumentError() {
        // Each case throws during init or prepareToPlay. A config without a vhost and a blank app
        // id are state errors; a blank stream id is an argument error.
        AlleRixManager.initialize(app, "app1")
        assertThrows(IllegalStateException::class.java) { SellyLiveVideoPlayer.initWithStreamId(app, "cam1").prepareToPlay() }
        AlleRixManager.initialize(app, " ", AlleRixConfig(vhost = "live.example.com"))
        assertThrows(IllegalStateException::class.java) { SellyLiveVideoPlayer.initWithStreamId(app, "cam1").prepareToPlay() }
        AlleRixManager.initialize(app, "app1", AlleRixConfig(vhost = "live.example.com"))
        assertThrows(IllegalArgumentException::class.java) { SellyLiveVideoPlayer.initWithStreamId(app, "  ").prepareToPlay() }
    }

    @Test
    fun attachRenderViewPutsOneViewOfTheModeIntoTheContainer() {
        // The TextView shows that attachRenderView clears the container before adding its view.
        val container = FrameLayout(app).apply { addView(TextView(app)) }
        val rtmp = SellyLiveVideoPlayer.initWithUrl(app, "rtmp://127.0.0.1/live/cam")
        val view = rtmp.attachRenderView(container)
        assertTrue(view is AspectRatioSurfaceView)
        assertEquals(1, container.childCount)
        assertSame(view, container.getChildAt(0))
        assertSame(view, rtmp.getRenderView())

        // An RTMP URL gets an AspectRatioSurfaceView and the server's URL a SurfaceViewRenderer;
        // setRenderView refuses other view types.
        val rtc = SellyLiveVideoPlayer.initWithUrl(app, "${server.baseUrl}/live/cam1")
        val renderer = rtc.attachRenderView(container)
        assertTrue(renderer is SurfaceViewRenderer)
        assertSame(renderer, container.getChildAt(0))
        assertSame(renderer, rtc.getRenderView())
        assertThrows(IllegalArgumentException::class.java) { rtc.setRenderView(TextView(app)) }
    }

    @Test
    fun setRenderViewSwitchesTheProtocolPlayUses() {
        val url = "${server.baseUrl}/live/cam1"
        val toRtmp = SellyLiveVideoPlayer.initWithUrl(app, url)
        toRtmp.attachRenderView(FrameLayout(app))
        val surfaceView = AspectRatioSurfaceView(app)
        // The view given to setRenderView, not the URL, picks the protocol: the server's URL with
        // a surface view still plays through IjkMediaPlayer.
        toRtmp.setRenderView(surfaceView)
        toRtmp.play()
        fireSurfaceCreated(surfaceView)
        assertEquals(url, IjkMediaPlayer.created.single().dataSource)

        // A change in PeerConnection.latest shows an RTC connection was made. An rtmp URL with a
        // renderer creates no IjkMediaPlayer.
        val before = PeerConnection.latest
        val toRtc = SellyLiveVideoPlayer.initWithUrl(app, "rtmp://127.0.0.1/live/cam1")
        toRtc.attachRenderView(FrameLayout(app))
        toRtc.setRenderView(SurfaceViewRenderer(app))
        toRtc.play()
        pumpUntil { PeerConnection.latest !== before }
        assertNotSame(before, PeerConnection.latest)
        assertEquals(1, IjkMediaPlayer.created.size)
    }
}
