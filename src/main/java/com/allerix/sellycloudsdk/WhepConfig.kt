package com.allerix.sellycloudsdk

/**
 * WHEP 拉流配置。
 */
data class WhepConfig(
    /** WHEP HTTP 建连阶段的连接超时（毫秒） */
    val connectTimeoutMs: Int = 8000,

    /** WHEP HTTP 建连阶段的读取超时（毫秒） */
    val readTimeoutMs: Int = 8000,

    /** 重试次数 */
    val retryCount: Int = 2,

    /** 每次重试前的等待时间（毫秒） */
    val retryDelayMs: Long = 600L,

    /** 是否在日志中输出完整 SDP（调试用） */
    val verboseSdpLog: Boolean = true,

    /** 是否启用 WebRTC 音频前处理 */
    val enableAudioProcessing: Boolean = true,

    /** 是否启用代理视频 Sink */
    val enableProxyVideoSink: Boolean = true,

    /** 是否在 WHEP 拉流时启用 Kiwi 质量探测。 */
    val enableKiwi: Boolean = true,

    // =========================
    // Kiwi 元数据：rsname/appName/streamName
    // =========================
    /** Kiwi 自定义协议使用的 rsname，默认 123。 */
    val rsname: String = "123",

    /** Kiwi metadata：应用名，默认 live。 */
    val appName: String = "live",
    val streamName: String = "test110",

    // =========================
    // jitter buffer 目标延迟（毫秒）
    // - null：不干预底层默认行为
    // =========================
    val jitterBufferTargetMs: Int? = null,
    /**
     * 是否强制使用传入的完整 WHEP URL。默认 false。
     */
    val forceExactUrl: Boolean = false
)
