package com.allerix.sellycloudsdk

/**
 * 延迟追赶状态：播放速度、档位（0~3）、当前延迟与缓冲信息。
 * 缓存时长未知时为 -1。
 */
data class SellyLatencyChasingUpdate(
    val speed: Float,
    val tier: Int,
    val latencyMs: Long,
    val isBuffering: Boolean,
    val isFirstFrameRendered: Boolean,
    val videoCachedMs: Long,
    val audioCachedMs: Long
)
