package com.allerix.sellycloudsdk

/**
 * 推流参数，[PushConfig] 与 [WhipConfig] 从这里读取。
 */
data class StreamConfig(
    val videoBitrate: Int = 2_000_000,
    val audioBitrate: Int = 128_000,
    val minVideoBitrateKbps: Int = 500,
    val maxVideoBitrateKbps: Int = 2500,
    val width: Int = 720,
    val height: Int = 1280,
    val fps: Int = 30,
    val iFrameInterval: Int = 2,
    /** "front" 为前置摄像头，其它值为后置 */
    val facing: String = "front",
    val maxRetryCount: Int = 3,
    val retryDelayMs: Long = 3000L,
    val host: String = "",
    val appName: String = "live",
    val streamName: String = "",
    val streamKey: String = "",
    val isAudioOnly: Boolean = false
)
