/*
 * Unlike SCPlayerState, includes Reconnecting, seen while a retry is pending.
 */
package com.allerix.sellycloudsdk

/**
 * [SellyLiveVideoPlayer] 对外的播放状态。
 */
enum class SellyPlayerState {
    Idle,
    Connecting,
    Reconnecting,
    Playing,
    Paused,
    Stopped,
    Failed
}
