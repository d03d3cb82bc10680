/*
 * Callbacks set as the player's delegate: state changes, errors, reconnect start and end, first
 * video and audio frames, and latency chasing updates and reload requests.
 */
package com.allerix.sellycloudsdk

/**
 * [SellyLiveVideoPlayer] 的回调，由应用实现。
 */
interface SellyLiveVideoPlayerDelegate {
    fun playbackStateChanged(state: SellyPlayerState)

    fun onError(error: SellyLiveError)

    fun onReconnectStateChanged(isReconnecting: Boolean, detail: String?)

    fun onFirstVideoFrameRendered()

    fun onFirstAudioFrameRendered()

    fun onLatencyChasingUpdate(update: SellyLatencyChasingUpdate)

    fun onLatencyChasingReloadRequired(latencyMs: Long)
}
