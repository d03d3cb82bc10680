/*
 * States that SCPlayerStateListener.onStateChanged receives, each with an optional detail.
 */
package com.allerix.sellycloudsdk

/**
 * 底层播放器（RtmpPlayer / WhepClient）上报的状态。
 */
enum class SCPlayerState {
    SCPlayerStateIdle,
    SCPlayerStateConnecting,
    SCPlayerStatePlaying,
    SCPlayerStatePaused,
    SCPlayerStateStoppedOrEnded,
    SCPlayerStateFailed
}
