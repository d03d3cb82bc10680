/*
 * Receives the created offer, logs it when verbose SDP logging is on, and applies it as the local
 * description. It then chains to WhepLocalDescriptionObserver, which carries the URL and config
 * forward for the send.
 */
package com.allerix.sellycloudsdk

import android.util.Log
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * Handles createOffer results; the offer is applied locally and then sent to targetUrl.
 */
internal class WhepOfferObserver(
    private val config: WhepConfig,
    private val client: WhepClient,
    private val targetUrl: String
) : SdpObserver {
    override fun onCreateSuccess(sdp: SessionDescription?) {
        Log.d("WhepClient", "Create offer success for WHEP")
        if (config.verboseSdpLog) {
            Log.d("WhepClient", "SDP offer: ${sdp?.description}")
        }
        // The same sdp object goes to the next observer, so the offer that is posted is exactly
        // the one applied locally.
        client.peerConnection?.setLocalDescription(
            WhepLocalDescriptionObserver(client, targetUrl, sdp, config),
            sdp
        )
    }

    override fun onSetSuccess() {
    }

    /**
     * If creating the offer fails there is nothing to send, so the session is ended.
     */
    override fun onCreateFailure(error: String?) {
        Log.e("WhepClient", "Create offer failure for WHEP: ${error}")
        client.dispatchState(SCPlayerState.SCPlayerStateFailed, "CreateOffer: $error")
        client.cleanup()
    }

    override fun onSetFailure(error: String?) {
        Log.e("WhepClient", "Create offer set failure: ${error}")
    }
}
