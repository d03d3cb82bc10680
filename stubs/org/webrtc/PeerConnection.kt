// Stand-in for the org.webrtc (libwebrtc for Android) peer connection API, which ships only
// device-native code. It keeps just the members the SDK calls and runs a plain in-process engine:
// SDP offers for the added transceivers, the answer's media sections turned into received tracks,
// ICE that connects once an answer is applied, and a stats report for the received tracks.
// Callbacks arrive on one "signaling" thread, as in the real library.
package org.webrtc

import android.os.SystemClock
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.webrtc.audio.AudioDeviceModule
import org.webrtc.audio.JavaAudioDeviceModule

internal val signalingThread = Executors.newSingleThreadScheduledExecutor { runnable ->
    Thread(runnable, "webrtc-signaling").apply { isDaemon = true }
}

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type { OFFER, PRANSWER, ANSWER, ROLLBACK }
}

interface SdpObserver {
    fun onCreateSuccess(sdp: SessionDescription?)
    fun onSetSuccess()
    fun onCreateFailure(error: String?)
    fun onSetFailure(error: String?)
}

class MediaConstraints {
    class KeyValuePair(val key: String, val value: String)

    @JvmField
    val mandatory: MutableList<KeyValuePair> = ArrayList()
}

class IceCandidate(@JvmField val sdpMid: String, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String)

class DataChannel

class MediaStream(@JvmField val id: String) {
    @JvmField
    val videoTracks: MutableList<VideoTrack> = ArrayList()

    @JvmField
    val audioTracks: MutableList<AudioTrack> = ArrayList()
}

class RtpReceiver internal constructor(private val track: MediaStreamTrack) {
    fun track(): MediaStreamTrack = track
}

class RtpTransceiver internal constructor(
    val mediaType: MediaStreamTrack.MediaType,
    val direction: RtpTransceiverDirection,
    val mid: String
) {
    enum class RtpTransceiverDirection { SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE }

    class RtpTransceiverInit(val direction: RtpTransceiverDirection = RtpTransceiverDirection.SEND_RECV)

    val receiver: RtpReceiver = RtpReceiver(
        if (mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO) VideoTrack() else AudioTrack()
    )
}

class RTCStats(val timestampUs: Double, val type: String, val id: String, val members: Map<String, Any>)

class RTCStatsReport(val timestampUs: Double, val statsMap: Map<String, RTCStats>)

fun interface RTCStatsCollectorCallback {
    fun onStatsDelivered(report: RTCStatsReport?)
}

class PeerConnection internal constructor(
    private val audioDeviceModule: AudioDeviceModule?,
    private val observer: Observer
) {
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }
    enum class SdpSemantics { PLAN_B, UNIFIED_PLAN }
    enum class ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }
    enum class TcpCandidatePolicy { ENABLED, DISABLED }

    class IceServer(val urls: List<String>)

    class RTCConfiguration(val iceServers: List<IceServer>) {
        var sdpSemantics: SdpSemantics = SdpSemantics.UNIFIED_PLAN
        var enableCpuOveruseDetection: Boolean = true
        var continualGatheringPolicy: ContinualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE
        var tcpCandidatePolicy: TcpCandidatePolicy = TcpCandidatePolicy.ENABLED
    }

    interface Observer {
        fun onSignalingChange(state: SignalingState?)
        fun onIceConnectionChange(state: IceConnectionState?)
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(state: IceGatheringState?)
        fun onIceCandidate(candidate: IceCandidate?)
        fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?)
        fun onAddStream(stream: MediaStream?)
        fun onRemoveStream(stream: MediaStream?)
        fun onDataChannel(dataChannel: DataChannel?)
        fun onRenegotiationNeeded()
        fun onTrack(transceiver: RtpTransceiver?)
    }

    private val addedTransceivers = ArrayList<RtpTransceiver>()
    val transceivers: List<RtpTransceiver> get() = synchronized(addedTransceivers) { addedTransceivers.toList() }
    private val receiving = ArrayList<RtpTransceiver>()
    private var offerPending = false
    private var iceState = IceConnectionState.NEW
    private var connectedSinceNs = -1L
    private var connectedTotalNs = 0L
    private var framePump: ScheduledFuture<*>? = null

    @Volatile
    var closed = false
        private set

    @Volatile
    var iceRestartCount = 0
        private set

    init {
        latest = this
    }

    fun addTransceiver(mediaType: MediaStreamTrack.MediaType, init: RtpTransceiver.RtpTransceiverInit): RtpTransceiver {
        check(!closed) { "PeerConnection is closed" }
        return synchronized(addedTransceivers) {
            RtpTransceiver(mediaType, init.direction, addedTransceivers.size.toString()).also { addedTransceivers.add(it) }
        }
    }

    /**
     * The constraints are ignored here, while libwebrtc reads them, for example an ICE restart
     * request. The offer has one media section per added transceiver.
     */
    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) = post {
        val sections = transceivers
        if (sections.isEmpty()) {
            observer.onCreateFailure("no transceivers to offer")
            return@post
        }
        val offer = buildString {
            append("v=0\r\no=- ${System.nanoTime()} 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
            append("a=group:BUNDLE ${sections.joinToString(" ") { it.mid }}\r\n")
            for (transceiver in sections) append(mediaSection(transceiver))
        }
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, offer))
    }

    /**
     * Only offers are accepted in this stub. libwebrtc also applies a local answer to a pending
     * remote offer.
     */
    fun setLocalDescription(observer: SdpObserver, sdp: SessionDescription?) = post {
        if (sdp == null || sdp.type != SessionDescription.Type.OFFER || !sdp.description.startsWith("v=0")) {
            observer.onSetFailure("SetLocalDescription: not a valid offer")
            return@post
        }
        offerPending = true
        this.observer.onSignalingChange(SignalingState.HAVE_LOCAL_OFFER)
        observer.onSetSuccess()
    }

    /**
     * Each media section of the answer that sends to us delivers its transceiver through onTrack;
     * ICE then connects and the received video tracks start handing frames to their sinks.
     */
    fun setRemoteDescription(observer: SdpObserver, sdp: SessionDescription?) = post {
        val mediaSections = sdp?.description?.split("\r\n", "\n")?.let(::splitMediaSections).orEmpty()
        if (!offerPending || sdp?.type != SessionDescription.Type.ANSWER || mediaSections.isEmpty()) {
            observer.onSetFailure("SetRemoteDescription: no answer to a pending offer")
            return@post
        }
        offerPending = false
        for (section in mediaSections) {
            val mid = section.firstOrNull { it.startsWith("a=mid:") }?.substringAfter("a=mid:")
            val transceiver = transceivers.firstOrNull { it.mid == mid } ?: continue
            if (section.any { it == "a=sendonly" || it == "a=sendrecv" } && transceiver !in receiving) {
                receiving.add(transceiver)
                this.observer.onTrack(transceiver)
            }
        }
        this.observer.onSignalingChange(SignalingState.STABLE)
        observer.onSetSuccess()
        // ICE connects as soon as the answer is applied, with no candidates or connectivity
        // checks, unlike libwebrtc.
        changeIceState(IceConnectionState.CHECKING)
        changeIceState(IceConnectionState.CONNECTED)
    }

    /** Raises an ICE connection change as the network would, e.g. FAILED or CONNECTED again. */
    fun raiseIceConnectionChange(state: IceConnectionState) = post { changeIceState(state) }

    /**
     * libwebrtc has no restart counter. Here a restart only counts and asks the observer to
     * renegotiate.
     */
    fun restartIce() {
        iceRestartCount++
        post { observer.onRenegotiationNeeded() }
    }

    /**
     * The report is made up, while libwebrtc measures received traffic. Video always reads 640x360
     * at 30 fps and 1 Mbit/s, and audio 32 kbit/s, scaled by the time ICE has been connected.
     * After 2 connected seconds, video bytesReceived is 2 × 1,000,000 / 8 = 250,000 and
     * framesDecoded is 60.
     */
    fun getStats(callback: RTCStatsCollectorCallback) = post {
        val nowNs = SystemClock.elapsedRealtimeNanos()
        val seconds = (connectedTotalNs + if (connectedSinceNs >= 0) nowNs - connectedSinceNs else 0L) / 1e9
        val timestampUs = nowNs / 1000.0
        val stats = receiving.associate { transceiver ->
            val isVideo = transceiver.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO
            val members = mutableMapOf<String, Any>(
                "kind" to if (isVideo) "video" else "audio",
                "mid" to transceiver.mid,
                "bytesReceived" to (seconds * (if (isVideo) VIDEO_BITRATE_BPS else AUDIO_BITRATE_BPS) / 8).toLong(),
                "packetsReceived" to (seconds * (if (isVideo) FRAME_RATE * 3 else 50)).toLong(),
                "packetsLost" to 0
            )
            if (isVideo) {
                members["framesDecoded"] = (seconds * FRAME_RATE).toLong()
                members["framesPerSecond"] = if (connectedSinceNs >= 0) FRAME_RATE.toDouble() else 0.0
                members["frameWidth"] = FRAME_WIDTH.toLong()
                members["frameHeight"] = FRAME_HEIGHT.toLong()
            }
            val id = "IT${transceiver.mid}"
            id to RTCStats(timestampUs, "inbound-rtp", id, members)
        }
        callback.onStatsDelivered(RTCStatsReport(timestampUs, stats))
    }

    fun close() {
        if (closed) return
        closed = true
        signalingThread.execute {
            stopMedia()
            iceState = IceConnectionState.CLOSED
        }
    }

    /** Closes the connection and frees it; the stand-in has nothing more to free. */
    fun dispose() = close()

    private fun changeIceState(state: IceConnectionState) {
        if (state == iceState) return
        iceState = state
        observer.onIceConnectionChange(state)
        if (state == IceConnectionState.CONNECTED || state == IceConnectionState.COMPLETED) startMedia() else stopMedia()
    }

    private fun startMedia() {
        if (connectedSinceNs >= 0) return
        connectedSinceNs = SystemClock.elapsedRealtimeNanos()
        val videoTracks = receiving.map { it.receiver.track() }.filterIsInstance<VideoTrack>()
        var timestampNs = 0L
        // Frames are invented here rather than decoded from received RTP as in libwebrtc. A blank
        // 640x360 frame arrives every 33 ms (1000 / 30 with integer division) on the signaling
        // thread, and timestamps advance by 33,333,333 ns.
        framePump = signalingThread.scheduleAtFixedRate({
            timestampNs += 1_000_000_000L / FRAME_RATE
            videoTracks.forEach { it.deliver(VideoFrame(FRAME_WIDTH, FRAME_HEIGHT, 0, timestampNs)) }
        }, 0, 1000L / FRAME_RATE, TimeUnit.MILLISECONDS)
        if (receiving.any { it.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO }) {
            (audioDeviceModule as? JavaAudioDeviceModule)?.startPlayout()
        }
    }

    private fun stopMedia() {
        if (connectedSinceNs < 0) return
        connectedTotalNs += SystemClock.elapsedRealtimeNanos() - connectedSinceNs
        connectedSinceNs = -1L
        framePump?.cancel(false)
        framePump = null
        (audioDeviceModule as? JavaAudioDeviceModule)?.stopPlayout()
    }

    private fun post(block: () -> Unit) {
        if (!closed) signalingThread.execute { if (!closed) block() }
    }

    companion object {
        private const val FRAME_WIDTH = 640
        private const val FRAME_HEIGHT = 360
        private const val FRAME_RATE = 30
        private const val VIDEO_BITRATE_BPS = 1_000_000.0
        private const val AUDIO_BITRATE_BPS = 32_000.0

        /** The connection created last, so a caller can raise network events on it. */
        @Volatile
        var latest: PeerConnection? = null
            private set

        /**
         * Offers carry fixed codecs (VP8 and H264 for video, Opus for audio) and have no DTLS
         * fingerprint or candidates, unlike libwebrtc's offers.
         */
        private fun mediaSection(transceiver: RtpTransceiver): String {
            val video = transceiver.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO
            val direction = when (transceiver.direction) {
                RtpTransceiver.RtpTransceiverDirection.SEND_RECV -> "sendrecv"
                RtpTransceiver.RtpTransceiverDirection.SEND_ONLY -> "sendonly"
                RtpTransceiver.RtpTransceiverDirection.RECV_ONLY -> "recvonly"
                RtpTransceiver.RtpTransceiverDirection.INACTIVE -> "inactive"
            }
            val codecs = if (video) {
                "a=rtpmap:96 VP8/90000\r\na=rtpmap:102 H264/90000\r\n" +
                    "a=fmtp:102 level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=42e01f\r\n"
            } else {
                "a=rtpmap:111 opus/48000/2\r\n"
            }
            val ice = UUID.randomUUID().toString().replace("-", "")
            return "m=${if (video) "video" else "audio"} 9 UDP/TLS/RTP/SAVPF ${if (video) "96 102" else "111"}\r\n" +
                "c=IN IP4 0.0.0.0\r\na=ice-ufrag:${ice.take(4)}\r\na=ice-pwd:${ice.drop(8)}\r\n" +
                "a=setup:actpass\r\na=mid:${transceiver.mid}\r\na=$direction\r\na=rtcp-mux\r\n$codecs"
        }

        private fun splitMediaSections(lines: List<String>): List<List<String>> {
            val sections = ArrayList<MutableList<String>>()
            for (line in lines) {
                if (line.startsWith("m=")) sections.add(mutableListOf(line)) else sections.lastOrNull()?.add(line)
            }
            return sections
        }
    }
}
