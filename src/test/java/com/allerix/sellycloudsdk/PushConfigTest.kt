/*
 * Checks how PushConfig and WhipConfig copy a StreamConfig. Every field is set away from its
 * default so a wrong mapping shows, and facing becomes a CameraHelper.Facing value.
 */
package com.allerix.sellycloudsdk

import com.pedro.encoder.input.video.CameraHelper
import org.junit.Assert.assertEquals
import org.junit.Test

class PushConfigTest {
    /**
     * Width 1280 and height 720 reverse the defaults, so swapped dimensions would fail the checks.
     */
    private val stream = StreamConfig(
        videoBitrate = 1_500_000, audioBitrate = 64_000, minVideoBitrateKbps = 300, maxVideoBitrateKbps = 1800,
        width = 1280, height = 720, fps = 25, iFrameInterval = 3, facing = "front", maxRetryCount = 5,
        retryDelayMs = 1500L, host = "push.example.com", appName = "show", streamName = "cam1", streamKey = "k1",
        isAudioOnly = true
    )

    @Test
    fun pushAndWhipConfigsReadTheStreamConfig() {
        val push = PushConfig(stream)
        // PushConfig takes the bps bitrates, and maxRetryCount appears as maxRetry.
        assertEquals(
            listOf(1_500_000, 64_000, 1280, 720, 25, 3, 5, 1500L, "push.example.com", "show", "cam1", "k1", true),
            listOf(push.videoBitrate, push.audioBitrate, push.width, push.height, push.fps, push.iFrameInterval,
                push.maxRetry, push.retryDelayMs, push.host, push.appName, push.streamName, push.streamKey, push.isAudioOnly)
        )
        val whip = WhipConfig(stream)
        // WhipConfig takes the kbps bounds instead of the bps bitrates.
        assertEquals(
            listOf(300, 1800, 1280, 720, 25, 3, 5, 1500L, "push.example.com", "show", "cam1", "k1", true),
            listOf(whip.minBitrateKbps, whip.maxBitrateKbps, whip.width, whip.height, whip.fps, whip.iFrameInterval,
                whip.maxRetry, whip.retryDelayMs, whip.host, whip.appName, whip.streamName, whip.streamKey, whip.isAudioOnly)
        )
    }

    @Test
    fun facingIsFrontOnlyForLowercaseFront() {
        assertEquals(CameraHelper.Facing.FRONT, PushConfig(stream).facing)
        assertEquals(CameraHelper.Facing.FRONT, WhipConfig(stream).facing)
        // Only exact lowercase front gives FRONT; other casing, another word or an empty string
        // gives BACK.
        for (facing in listOf("Front", "back", "")) {
            assertEquals(CameraHelper.Facing.BACK, PushConfig(stream.copy(facing = facing)).facing)
            assertEquals(CameraHelper.Facing.BACK, WhipConfig(stream.copy(facing = facing)).facing)
        }
    }
}
