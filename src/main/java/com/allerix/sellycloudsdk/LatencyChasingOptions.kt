package com.allerix.sellycloudsdk

/**
 * 延迟追赶参数，由 [PlayerConfig.applyTo] 写入播放器选项。
 */
data class LatencyChasingOptions(
    /** 延迟超过该值（毫秒）开始追赶 */
    val chasingThresholdMs: Long = 2000L,
    /** 追赶的目标延迟（毫秒） */
    val chasingTargetMs: Long = 1000L,
    /** 追赶时是否丢帧 */
    val chasingDropFrames: Boolean = false,
    /** 延迟检查间隔（毫秒） */
    val chasingCheckIntervalMs: Long = 1000L,
    /** 追赶时是否用 soundtouch 变速不变调 */
    val chasingSoundtouch: Boolean = true
)
