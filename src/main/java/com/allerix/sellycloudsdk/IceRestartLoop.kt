/*
 * Requests an ICE restart on the peer connection over and over, pausing iceRetryIntervalMs between
 * tries, until the scope is cancelled or the deadline passes; at that point it reports Failed and
 * stops the client.
 */
package com.allerix.sellycloudsdk

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun WhepClient.runIceRestartLoop(scope: CoroutineScope, deadline: Long) {
    while (scope.isActive) {
        val now = System.currentTimeMillis()
        // A non-positive deadline means retry until cancelled.
        if (deadline > 0 && now > deadline) {
            dispatchState(SCPlayerState.SCPlayerStateFailed, "ice restart failed")
            stopInternal(false)
            break
        }
        // Set before each try so the ICE-connected handler re-arms the first-frame and audio
        // monitors once the restart succeeds.
        reconnectPending = true
        dispatchState(SCPlayerState.SCPlayerStateConnecting, "ice restarting")
        try {
            peerConnection?.restartIce()
        } catch (e: Exception) {
            Log.w("WhepClient", "restartice failed: ${e.message}")
        }
        delay(iceRetryIntervalMs)
    }
}
