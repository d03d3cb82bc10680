/*
 * Holds WHIP push settings: the audio-processing, Kiwi, rsname and camera flags are stored
 * directly, while video, retry, address and mode values are getters that read the wrapped
 * StreamConfig on each access instead of copying it.
 */
package com.allerix.sellycloudsdk

import com.pedro.encoder.input.video.CameraHelper

/**
 * WHIP 推流配置。
 * - 视频、重试与地址参数读取自 [StreamConfig]。
 */
data class WhipConfig(
    val streamConfig: StreamConfig,
    val verboseSdpLog: Boolean = true,
    val enableAudioEchoCancellation: Boolean = true,
    val enableAudioNoiseSuppression: Boolean = true,
    val enableAudioAutoGainControl: Boolean = true,
    val enableAudioHighPassFilter: Boolean = true,
    val enableKiwi: Boolean = true,
    // =========================
    // Kiwi 自定义协议使用的 rsname，默认 123。
    // =========================
    val rsname: String = "123",
    val preferCamera1: Boolean = false
) {
    // ===== 视频相关配置 =====
    val minBitrateKbps: Int get() = streamConfig.minVideoBitrateKbps
    /**
     * Bitrate bounds are passed through unchanged, so any ordering between min and max is whatever
     * StreamConfig holds.
     */
    val maxBitrateKbps: Int get() = streamConfig.maxVideoBitrateKbps
    val width: Int get() = streamConfig.width
    val height: Int get() = streamConfig.height
    val fps: Int get() = streamConfig.fps
    val iFrameInterval: Int get() = streamConfig.iFrameInterval
    /**
     * Only the exact, case-sensitive string "front" selects FRONT; any other value, such as
     * "Front" or an empty string, falls back to BACK.
     */
    val facing: CameraHelper.Facing get() = if (streamConfig.facing == "front") 
        CameraHelper.Facing.FRONT else CameraHelper.Facing.BACK
    
    // ===== 重试配置 =====
    val maxRetry: Int get() = streamConfig.maxRetryCount
    /**
     * Unlike WhepConfig, which defines its own retry defaults, retry count and delay here come
     * only from StreamConfig.
     */
    val retryDelayMs: Long get() = streamConfig.retryDelayMs
    
    // ===== 地址配置 =====
    val host: String get() = streamConfig.host
    /** Kiwi metadata：直接读取 StreamConfig.appName */
    val appName: String get() = streamConfig.appName
    /** Kiwi metadata：直接读取 StreamConfig.streamName */
    val streamName: String get() = streamConfig.streamName
    val streamKey: String get() = streamConfig.streamKey
    
    // ===== 模式配置 =====
    val isAudioOnly: Boolean get() = streamConfig.isAudioOnly
}
