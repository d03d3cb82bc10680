/*
 * Final step of the offer/answer chain: once the server's answer is applied, stats collection
 * starts, and failures only report the Failed state.
 */
package com.allerix.sellycloudsdk

import android.util.Log
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

internal class WhepRemoteDescriptionObserver(
    private val client: WhepClient
) : SdpObserver {
    override fun onCreateSuccess(sdp: SessionDescription?) {
    }

    override fun onSetSuccess() {
        Log.d("WhepClient", "WHEP session established successfully")
        client.startStatsCollection()
    }

    /**
     * Unlike the earlier observers, failures here do not call cleanup, so the peer connection is
     * left in place.
     */
    override fun onCreateFailure(error: String?) {
        Log.e("WhepClient", "Set remote description create failure: ${error}")
        client.dispatchState(SCPlayerState.SCPlayerStateFailed, "SetRemoteDescription-Create: $error")
    }

    override fun onSetFailure(error: String?) {
        Log.e("WhepClient", "Set remote description failure: ${error}")
        client.dispatchState(SCPlayerState.SCPlayerStateFailed, "SetRemoteDescription-Set: $error")
    }
}
