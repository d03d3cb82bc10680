/*
 * Wraps a StreamConfig and re-exposes its fields through getters, adding enableKiwi and rsname.
 * Each getter reads streamConfig on every access and stores no copy.
 */
package com.allerix.sellycloudsdk

import com.pedro.encoder.input.video.CameraHelper

/**
 * 推流配置类（从 StreamConfig 委托访问）
 */
data class PushConfig(
    val streamConfig: StreamConfig,
    val enableKiwi: Boolean = true,
    val rsname: String = "123"
) {
    // 委托访问 StreamConfig 的属性
    val videoBitrate: Int get() = streamConfig.videoBitrate
    val audioBitrate: Int get() = streamConfig.audioBitrate
    val width: Int get() = streamConfig.width
    val height: Int get() = streamConfig.height
    val fps: Int get() = streamConfig.fps
    val iFrameInterval: Int get() = streamConfig.iFrameInterval
    /**
     * Only the exact string "front" gives FRONT. Any other value, including a different case or an
     * empty string, gives BACK.
     */
    val facing: CameraHelper.Facing
        get() = if (streamConfig.facing == "front") CameraHelper.Facing.FRONT else CameraHelper.Facing.BACK
    /**
     * maxRetry reads streamConfig.maxRetryCount under a different name.
     */
    val maxRetry: Int get() = streamConfig.maxRetryCount
    val retryDelayMs: Long get() = streamConfig.retryDelayMs

    // 推流地址相关属性
    val host: String get() = streamConfig.host
    /**
     * host, appName, streamName and streamKey are returned exactly as they are, with no joining or
     * checks.
     */
    val appName: String get() = streamConfig.appName
    val streamName: String get() = streamConfig.streamName
    val streamKey: String get() = streamConfig.streamKey
    val isAudioOnly: Boolean get() = streamConfig.isAudioOnly
}
