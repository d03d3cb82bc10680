/*
 * Checks that, with Kiwi enabled under rsName rs1, KiwiManager's table from (rsName, mode) to
 * host:port decides where RTMP and RTC playback connect. setUp reinitializes AlleRixManager with
 * Kiwi on. tearDown releases KiwiManager and closes the WhepServer, so neither the table nor the
 * server outlives a test.
 */
package com.allerix.sellycloudsdk

import android.app.Application
import android.widget.FrameLayout
import com.allerix.sellycloudsdk.KiwiManager.StreamMode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tv.danmaku.ijk.media.player.IjkMediaPlayer
import whepserver.WhepServer

@RunWith(RobolectricTestRunner::class)
class KiwiTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val server = WhepServer(setOf("cam1"))

    @Before
    fun setUp() {
        IjkMediaPlayer.created.clear()
        AlleRixManager.initialize(app, "app1", AlleRixConfig(vhost = "live.example.com", enableKiwi = true, kiwiRsName = "rs1"))
    }

    @After
    fun tearDown() {
        KiwiManager.release()
        server.close()
    }

    /**
     * Builds an RTMP player for stream cam1 with token t1 and returns playRtmp's result for it.
     */
    private fun rtmpSource(): String = playRtmp(SellyLiveVideoPlayer.initWithStreamId(app, "cam1").apply { token = "t1" })

    @Test
    fun kiwiRewritesTheRtmpAndWhepUrls() {
        KiwiManager.initialize(mapOf(("rs1" to StreamMode.RTMP) to "127.0.0.1:1935", ("rs1" to StreamMode.RTC) to "127.0.0.1:${server.port}"))
        // Only the host changes; app, stream, token and the vhost query keep their values.
        assertEquals("rtmp://127.0.0.1:1935/app1/cam1?token=t1&vhost=live.example.com", rtmpSource())

        val player = SellyLiveVideoPlayer.initWithStreamId(app, "cam1", SellyLiveMode.RTC).apply { token = "t1" }
        val delegate = RecordingDelegate()
        player.delegate = delegate
        player.attachRenderView(FrameLayout(app))
        player.play()
        pumpUntil { delegate.states.lastOrNull() == SellyPlayerState.Playing }
        // With the RTC entry, the player posts to the WHEP API path with app and stream as query
        // parameters. Without Kiwi it posts to an app/stream path instead.
        assertEquals("/index/api/whep?app=app1&stream=cam1&token=t1&vhost=live.example.com", server.requests.single().uri)
    }

    @Test
    fun withoutKiwiOrWithAnUnknownRsNameTheOriginalUrlIsUsed() {
        val original = "rtmp://live.example.com/app1/cam1?token=t1&vhost=live.example.com"
        assertEquals(original, rtmpSource())
        // A table lacking rs1 leaves the URL as it was.
        KiwiManager.initialize(mapOf(("rs2" to StreamMode.RTMP) to "127.0.0.1:1935"))
        assertEquals(original, rtmpSource())
    }
}
