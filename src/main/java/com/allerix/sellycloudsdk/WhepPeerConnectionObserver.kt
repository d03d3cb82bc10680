/*
 * Reacts to peer connection events. ICE state changes drive the player state and the restart loop.
 * Incoming remote tracks are stored on the client and either attached to the renderer or disabled,
 * depending on the client's enabled flags. The reconnectPending flag, shared with the restart
 * loop, makes a reconnection re-arm the first-frame listener and the audio monitor once ICE
 * connects again. Tracks may arrive through the stream callback, the track callback, or both, and
 * isVideoTrackAttached keeps the video track from being attached twice.
 */
package com.allerix.sellycloudsdk

import android.util.Log
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpTransceiver
import org.webrtc.VideoTrack

internal class WhepPeerConnectionObserver(
    private val client: WhepClient,
    private val config: WhepConfig
) : PeerConnection.Observer {

    override fun onSignalingChange(state: PeerConnection.SignalingState?) {
        Log.d("WhepClient", "Signaling state changed: ${state}")
    }

    override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) {
        Log.d("WhepClient", "ICE connection state changed: ${state}")
        when (state) {
            PeerConnection.IceConnectionState.CONNECTED -> {
                Log.d("WhepClient", "WHEP connection established successfully")
                // A connected ICE link still reports Connecting; Playing is set only when the
                // first frame renders.
                client.dispatchState(SCPlayerState.SCPlayerStateConnecting, "ice connected")
                // True only after a disconnect, a failure or a restart attempt, so the monitors
                // are re-armed just for reconnections.
                if (client.reconnectPending) {
                    client.reconnectPending = false
                    client.addOneShotFirstFrameListener()
                    client.startFirstAudioFrameMonitor()
                }
                // Stops any restart loop left running from an earlier FAILED state.
                client.cancelIceRestartLoop()
            }
            // No restart loop is started here; only the flag and the Connecting state are set.
            PeerConnection.IceConnectionState.DISCONNECTED -> {
                Log.w("WhepClient", "WHEP connection disconnected")
                client.reconnectPending = true
                client.dispatchState(SCPlayerState.SCPlayerStateConnecting, "ice restarting")
            }
            PeerConnection.IceConnectionState.FAILED -> {
                Log.e("WhepClient", "WHEP connection failed")
                client.reconnectPending = true
                // The loop keeps calling restartIce until it is cancelled on CONNECTED or when a
                // new track arrives.
                client.startIceRestartLoop()
            }
            else -> {}
        }
    }

    override fun onIceConnectionReceivingChange(receiving: Boolean) {
        Log.d("WhepClient", "ICE connection receiving changed: ${receiving}")
    }

    override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) {
        Log.d("WhepClient", "ICE gathering state changed: ${state}")
    }

    override fun onIceCandidate(candidate: IceCandidate?) {
        Log.d("WhepClient", "ICE candidate: ${candidate}")
    }

    override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {
    }

    override fun onAddStream(stream: MediaStream?) {
        Log.d("WhepClient", "Remote stream added: ${stream}")
        stream?.let { mediaStream ->
            if (mediaStream.videoTracks.isNotEmpty() && !client.isVideoTrackAttached) {
                client.remoteVideoTrack = mediaStream.videoTracks[0]
                Log.d("WhepClient", "Adding remote video track to renderer (onAddStream)")
                // With remote video turned off, the track is kept and disabled rather than
                // attached.
                if (client.remoteVideoEnabled) {
                    client.attachVideoTrackToRenderer(client.remoteVideoTrack, config)
                } else {
                    client.remoteVideoTrack?.setEnabled(false)
                }
            } else {
                Log.d("WhepClient", "Video track already attached or no video tracks found")
            }
            if (mediaStream.audioTracks.isNotEmpty()) {
                client.remoteAudioTrack = mediaStream.audioTracks[0]
                client.remoteAudioTrack?.setEnabled(client.remoteAudioEnabled)
                client.startFirstAudioFrameMonitor()
            }
        }
    }

    override fun onRemoveStream(stream: MediaStream?) {
        Log.d("WhepClient", "Remote stream removed: ${stream}")
        client.detachVideoTrackFromRenderer()
        client.remoteAudioTrack = null
    }

    override fun onDataChannel(dataChannel: DataChannel?) {
    }

    override fun onRenegotiationNeeded() {
        Log.d("WhepClient", "Renegotiation needed")
    }

    override fun onTrack(transceiver: RtpTransceiver?) {
        Log.d("WhepClient", "onTrack called: ${transceiver}")
        // track is null when the transceiver or receiver is null, and that case falls to the else
        // branch.
        val track = transceiver?.receiver?.track()
        when (track) {
            is VideoTrack -> {
                if (!client.isVideoTrackAttached) {
                    client.remoteVideoTrack = track
                    Log.d("WhepClient", "Adding remote video track to renderer (onTrack)")
                    if (client.remoteVideoEnabled) {
                        client.attachVideoTrackToRenderer(track, config)
                        // Unlike onAddStream, this path arms the first-frame listener right after
                        // attaching the track.
                        client.addOneShotFirstFrameListener()
                    } else {
                        track.setEnabled(false)
                    }
                    // Receiving a track shows that media is flowing, so any running ICE restart
                    // loop is stopped.
                    client.cancelIceRestartLoop()
                } else {
                    Log.d("WhepClient", "Video track already attached or not a video track")
                }
            }
            is AudioTrack -> {
                client.remoteAudioTrack = track
                track.setEnabled(client.remoteAudioEnabled)
                client.startFirstAudioFrameMonitor()
                client.cancelIceRestartLoop()
            }
            else -> {
                Log.d("WhepClient", "onTrack received non AV track")
            }
        }
    }

}
