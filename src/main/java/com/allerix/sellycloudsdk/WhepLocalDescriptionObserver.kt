/*
 * Handles the result of applying the local offer. On success it posts that offer to the target URL
 * off the main thread and applies the returned answer as the remote description. Any failure along
 * the way reports the Failed state and cleans up the client.
 */
package com.allerix.sellycloudsdk

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * sdp is the offer already applied locally, and it is what gets sent.
 */
internal class WhepLocalDescriptionObserver(
    private val client: WhepClient,
    private val targetUrl: String,
    private val sdp: SessionDescription?,
    private val config: WhepConfig
) : SdpObserver {
    override fun onCreateSuccess(sdp: SessionDescription?) {
    }

    override fun onSetSuccess() {
        Log.d("WhepClient", "Set local description success")
        // The send runs on the IO dispatcher inside the client's coroutine scope, so its lifetime
        // is tied to that scope.
        client.coroutineScope.launch(Dispatchers.IO) {
            try {
                val answer = client.sendSdpWithRetry(targetUrl, sdp, config)
                // An empty answer is taken to mean the retries produced nothing usable, and the
                // session ends as failed.
                if (answer.isNotEmpty()) {
                    Log.d("WhepClient", "Received SDP answer, length=${answer.length}")
                    if (config.verboseSdpLog) {
                        Log.d("WhepClient", "SDP answer: ${answer}...")
                    }
                    val answerSdp = SessionDescription(SessionDescription.Type.ANSWER, answer)
                    // The result of this call is handled by WhepRemoteDescriptionObserver.
                    client.peerConnection?.setRemoteDescription(
                        WhepRemoteDescriptionObserver(client),
                        answerSdp
                    )
                } else {
                    Log.e("WhepClient", "Empty response from WHEP server after retries")
                    client.dispatchState(SCPlayerState.SCPlayerStateFailed, "WHEP服务器响应为空或超时")
                    client.cleanup()
                }
            } catch (e: Exception) {
                Log.e("WhepClient", "Error sending SDP for WHEP", e)
                client.dispatchState(SCPlayerState.SCPlayerStateFailed, "发送SDP失败: ${e.message}")
                client.cleanup()
            }
        }
    }

    override fun onCreateFailure(error: String?) {
        Log.e("WhepClient", "Set local description create failure: ${error}")
        client.dispatchState(SCPlayerState.SCPlayerStateFailed, "SetLocalDescription-Create: $error")
        client.cleanup()
    }

    override fun onSetFailure(error: String?) {
        Log.e("WhepClient", "Set local description failure: ${error}")
        client.dispatchState(SCPlayerState.SCPlayerStateFailed, "SetLocalDescription-Set: $error")
        client.cleanup()
    }
}
