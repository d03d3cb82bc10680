/*
 * Holds the player's decoding, buffering, network, latency-chasing and retry settings and writes
 * them into an IjkMediaPlayer as options. applyTo turns each Boolean into 1L or 0L and widens each
 * Int to Long, then adds a few fixed values that no field controls. Latency-chasing values reach
 * the player only when enableLatencyChasing is true. enableKiwi, rsname, enableReconnect,
 * maxRetryCount and retryDelayMs are kept on the config, but applyTo does not write them. The
 * companion factories build preset instances for live and on-demand playback. IjkMediaPlayer reads
 * these options when it prepares, so applyTo has to run before prepareAsync.
 */
package com.allerix.sellycloudsdk

import tv.danmaku.ijk.media.player.IjkMediaPlayer

/**
 * 播放器配置（策略层）
 * 用于配置播放器行为（解码、缓冲、延迟追赶、重连等）
 */
data class PlayerConfig(
    // === 基础配置 ===
    val enableKiwi: Boolean = false,
    val rsname: String = "",

    // === 解码配置 ===
    val mediaCodec: Boolean = true,           // 硬解开关
    val opensles: Boolean = false,            // OpenSL ES 音频输出
    val overlayFormat: Int = 842225234,       // IJK_FOURCC_RV32

    // === 性能配置 ===
    val framedrop: Boolean = true,            // 自动丢帧
    val startOnPrepared: Boolean = true,      // 准备好后自动播放
    val maxFps: Int = 30,                     // 最大帧率

    // === 缓冲配置 ===
    val maxBufferSize: Int = 15 * 1024 * 1024, // 最大缓冲区（15MB）
    val flushPackets: Boolean = true,         // 立即刷新数据包

    // === 网络配置 ===
    val reconnect: Int = 1,                   // 自动重连（0=禁用，1=启用）

    // === 延迟追赶配置 ===
    val enableLatencyChasing: Boolean = true,
    val latencyChasingOptions: LatencyChasingOptions = LatencyChasingOptions(),

    // === 重连策略 ===
    val enableReconnect: Boolean = true,
    val maxRetryCount: Int = 3,
    val retryDelayMs: Long = 3000L
) {
    /**
     * 将配置写入 IjkMediaPlayer 的选项
     */
    fun applyTo(player: IjkMediaPlayer) {
        // === 解码配置 ===
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", if (mediaCodec) 1L else 0L)
        // Auto-rotate and resolution-change handling are always set to 1, even when mediaCodec is
        // false.
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-auto-rotate", 1L)
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-handle-resolution-change", 1L)
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "opensles", if (opensles) 1L else 0L)
        // The Int is widened to Long without changing its value.
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "overlay-format", overlayFormat.toLong())

        // === 性能配置 ===
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", if (framedrop) 1L else 0L)
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", if (startOnPrepared) 1L else 0L)
        // A maxFps of 30 is written as 30L.
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "max-fps", maxFps.toLong())

        // === 缓冲与网络配置 ===
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "max_buffer_size", maxBufferSize.toLong())
        // Any reconnect value, not just 0 or 1, is passed through unchanged.
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "flush_packets", if (flushPackets) 1L else 0L)
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "reconnect", reconnect.toLong())
        // 15000000 microseconds is 15 seconds.
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rw_timeout", 15000000L)  // 读写超时（微秒）
        // This and the next three options use constants, so they are written the same way on every
        // call.
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzemaxduration", 1000L)
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "probesize", 10240L)
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 0L)
        // This option takes a String value, not a number.
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "sync", "ext")

        // === 延迟追赶配置 ===
        val chasingOptions = latencyChasingOptions
        // When chasing is on, six options are written. When it is off, only chasing-enabled and
        // soundtouch are written, both as 0, so the threshold, target and interval values are
        // never sent.
        if (enableLatencyChasing) {
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "chasing-enabled", 1L)
            // These option values are Long fields and need no conversion.
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "chasing-threshold-ms", chasingOptions.chasingThresholdMs)
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "chasing-target-ms", chasingOptions.chasingTargetMs)
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "chasing-drop-frames", if (chasingOptions.chasingDropFrames) 1L else 0L)
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "chasing-check-interval-ms", chasingOptions.chasingCheckIntervalMs)
            // Soundtouch is governed by the chasing options, so turning chasing off also turns it
            // off.
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "soundtouch", if (chasingOptions.chasingSoundtouch) 1L else 0L)
        } else {
            // Both options are written explicitly as 0, so a player that had chasing enabled
            // earlier ends up with it off.
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "chasing-enabled", 0L)
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "soundtouch", 0L)
        }
    }

    /**
     * forRtmpLive differs from the constructor defaults only in maxBufferSize (20 * 1024 * 1024 =
     * 20971520 bytes instead of 15MB), the explicit chasing values and retryDelayMs of 5000.
     * forVod does not pass reconnect, so it keeps the default of 1, and it leaves
     * latencyChasingOptions at its default, which applyTo never writes because chasing is
     * disabled.
     */
    companion object {
        /**
         * 直播流配置（低延迟优先）
         * 适用场景：在线直播、实时互动
         */
        fun forRtmpLive(
            enableKiwi: Boolean = false,
            rsname: String = ""
        ): PlayerConfig = PlayerConfig(
            // === 基础配置 ===
            enableKiwi = enableKiwi,
            rsname = rsname,

            // === 解码配置 ===
            mediaCodec = true,
            opensles = false,
            overlayFormat = 842225234,  // IJK_FOURCC_RV32

            // === 性能配置 ===
            framedrop = true,           // 启用丢帧，降低延迟
            startOnPrepared = true,     // 准备好后立即播放
            maxFps = 30,                // 限制帧率

            // === 缓冲配置 ===
            maxBufferSize = 20 * 1024 * 1024,  // 20MB 缓冲
            flushPackets = true,        // 立即刷新，降低延迟

            // === 网络配置 ===
            reconnect = 1,              // 启用自动重连

            // === 延迟追赶配置 ===
            enableLatencyChasing = true,
            latencyChasingOptions = LatencyChasingOptions(
                chasingThresholdMs = 1000L,      // 1秒阈值，快速追赶
                chasingTargetMs = 1000L,         // 目标延迟1秒
                chasingDropFrames = true,        // 启用丢帧
                chasingCheckIntervalMs = 1000L,  // 每秒检查一次
                chasingSoundtouch = true         // 启用音频变速
            ),

            // === 重连策略 ===
            enableReconnect = true,     // 启用重连
            maxRetryCount = 3,          // 最多重试3次
            retryDelayMs = 5000L        // 重试延迟5秒
        )

        /**
         * 点播流配置（高质量优先）
         * 适用场景：视频点播、视频回放
         */
        fun forVod(
            enableKiwi: Boolean = false,
            rsname: String = ""
        ): PlayerConfig = PlayerConfig(
            // === 基础配置 ===
            enableKiwi = enableKiwi,
            rsname = rsname,

            // === 解码配置 ===
            mediaCodec = true,
            opensles = false,
            overlayFormat = 842225234,  // IJK_FOURCC_RV32

            // === 性能配置 ===
            framedrop = false,          // 关闭丢帧，保证画面完整性
            startOnPrepared = true,     // 准备好后自动播放
            maxFps = 60,                // 提高帧率，流畅播放

            // === 缓冲配置 ===
            maxBufferSize = 20 * 1024 * 1024,  // 20MB 缓冲
            flushPackets = false,       // 不立即刷新

            // === 延迟追赶配置 ===
            enableLatencyChasing = false,  // VOD 不需要延迟追赶

            // === 重连策略 ===
            enableReconnect = false,    // VOD 不启用重连
            maxRetryCount = 0,
            retryDelayMs = 0L
        )
    }
}
