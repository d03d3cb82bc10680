/*
 * Picks the protocol SellyLiveVideoPlayer.initWithStreamId builds a URL for.
 */
package com.allerix.sellycloudsdk

/**
 * 直播模式：RTMP 拉流，或 RTC（WHEP）拉流。
 */
enum class SellyLiveMode {
    RTMP,
    RTC
}
