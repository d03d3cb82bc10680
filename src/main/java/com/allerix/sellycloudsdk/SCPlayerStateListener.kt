/*
 * One callback carrying the new state and an optional detail text.
 */
package com.allerix.sellycloudsdk

/**
 * 底层播放器状态监听。
 */
interface SCPlayerStateListener {
    fun onStateChanged(state: SCPlayerState, detail: String?)
}
