/*
 * Plays a remote WebRTC stream by pulling it over WHEP. play() resolves the endpoint URL, then on
 * an IO coroutine builds a peer-connection factory and a receive-only peer connection, and hands
 * offer creation to WhepOfferObserver, while WhepPeerConnectionObserver receives connection
 * events. The internal helpers here are shared with those observers: sendSdpWithRetry posts SDP to
 * the endpoint, attachVideoTrackToRenderer routes remote video into the SurfaceViewRenderer, and
 * the stats, first-frame and ICE-restart helpers start jobs on the supplied scope. cleanup()
 * closes and nulls the connection, track, sink and factory fields, and play() calls it first when
 * a connection exists, so each play builds fresh state. State changes reach the listener on the
 * main thread through dispatchState.
 */
package com.allerix.sellycloudsdk

import android.content.Context
import android.util.Log
import com.allerix.sellycloudsdk.stats.RtcStatsCollector
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.webrtc.AudioTrack
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.EglRenderer
import org.webrtc.MediaConstraints
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RTCStatsCollectorCallback
import org.webrtc.RTCStatsReport
import org.webrtc.RtpTransceiver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack
import org.webrtc.audio.AudioDeviceModule
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * WHEP client - A WebRTC player based on the WHEP protocol (media pull for playback).
 */
class WhepClient(
    private val context: Context,
    internal val coroutineScope: CoroutineScope,
    private val surfaceViewRenderer: SurfaceViewRenderer,
    private val sharedEglContext: EglBase.Context? = null
) {
    /**
     * The listeners are read when an event fires rather than captured at play(), so a listener
     * swapped mid-session takes effect on the next event.
     */
    private var scPlayerStateListener: SCPlayerStateListener? = null
    private var onFirstFrameRenderedListener: (() -> Unit)? = null
    /**
     * Latch that keeps the first-frame callback to one call per play(); play() clears it,
     * cleanup() does not.
     */
    private var hasFirstFrameRendered: Boolean = false
    private var onFirstAudioFrameRenderedListener: (() -> Unit)? = null
    /**
     * Set under the lock in notifyFirstAudioFrameRendered, because two sources can report first
     * audio: the audio module's track-start callback and the stats polling job.
     */
    private var hasFirstAudioFrameRendered: Boolean = false
    /**
     * Handle of the bytesReceived polling coroutine; null when none runs, which is what lets
     * startFirstAudioFrameMonitor refuse to launch a second one.
     */
    private var firstAudioFrameJob: Job? = null
    private var statsListener: ((RtcStatsCollector.RtcStatsSnapshot) -> Unit)? = null

    private val eglContext: EglBase.Context
        // Read by the codec factories. A local EglBase is created only when no shared context was
        // supplied and none is held, and it is stored so cleanup can release it.
        get() = sharedEglContext ?: (localEglBase ?: EglBase.create().also { localEglBase ->
            this.localEglBase = localEglBase
        }).eglBaseContext
    /**
     * Set only by the eglContext getter when no shared context was given; cleanup() moves it out
     * of this field and releases it after a delay.
     */
    private var localEglBase: EglBase? = null
    /**
     * Built lazily in play(), but cleanup() nulls it, so every play() that follows a cleanup
     * builds a new factory together with a new audio module.
     */
    private var peerConnectionFactory: PeerConnectionFactory? = null
    /**
     * Connection of the current session; null means no session, which play() checks to decide
     * whether to clean up first and which also ends the audio polling loop.
     */
    internal var peerConnection: PeerConnection? = null
    /**
     * Stored only after the factory that uses it was built, so a failed build does not leave a
     * module here to be released a second time.
     */
    private var audioDeviceModule: AudioDeviceModule? = null
    internal var remoteVideoTrack: VideoTrack? = null
    internal var remoteAudioTrack: AudioTrack? = null
    /**
     * True once a sink was added to the remote track; the main-thread detach in cleanup() only
     * removes sinks when this is set.
     */
    internal var isVideoTrackAttached: Boolean = false
    private var statsCollector: RtcStatsCollector? = null

    /**
     * Optional indirection between the track and the renderer, used when
     * WhepConfig.enableProxyVideoSink is set; one instance is reused across attach calls until a
     * detach or cleanup drops it.
     */
    private var proxyVideoSink: ProxyVideoSink? = null
    /**
     * Volatile because the enable flags are written from the caller's thread while the audio
     * polling job reads remoteAudioEnabled on Dispatchers.Default. cleanup() sets both back to
     * true so a new session starts with media on.
     */
    @Volatile
    internal var remoteVideoEnabled: Boolean = true
    @Volatile
    internal var remoteAudioEnabled: Boolean = true
    /**
     * Config of the running session, kept so setVideoEnabled can re-attach using the same sink
     * mode; cleared by cleanup().
     */
    private var lastConfig: WhepConfig? = null

    // Idle timeout in milliseconds for the ICE restart loop (non-positive means no deadline)
    private var idleTimeoutMs: Long = 60_000L
    internal val iceRetryIntervalMs: Long = 3_000L
    internal var reconnectPending: Boolean = false
    /**
     * Wait between stats polls while the first audio bytes are awaited.
     */
    private val firstAudioFramePollIntervalMs = 200L

    init {
        // Idle goes out through the main-thread dispatch, and the listener is read only when that
        // coroutine runs, so a listener set before the dispatch executes still receives it.
        dispatchState(SCPlayerState.SCPlayerStateIdle, "WhepClient initialized")
    }

    fun setSCPlayerStateListener(l: SCPlayerStateListener?) {
        scPlayerStateListener = l
    }



    fun setOnFirstFrameRenderedListener(listener: (() -> Unit)?) {
        onFirstFrameRenderedListener = listener
    }

    fun setOnFirstAudioFrameRenderedListener(listener: (() -> Unit)?) {
        onFirstAudioFrameRenderedListener = listener
    }

    fun setStatsListener(listener: ((RtcStatsCollector.RtcStatsSnapshot) -> Unit)?) {
        statsListener = listener
    }

    /**
     * Configure idle timeout for ICE restart attempts.
     * Pass null to restore the default; a non-positive value disables the deadline.
     */
    fun setIdleTimeoutMs(timeoutMs: Long?) {
        // The value is read only when startIceRestartLoop computes its deadline, so a change here
        // does not alter a loop that is already running.
        idleTimeoutMs = timeoutMs ?: 60_000L
    }

    internal fun dispatchState(state: SCPlayerState, detail: String? = null) {
        // Every state event is posted to the main dispatcher, so listeners always run on the UI
        // thread; an exception thrown by a listener is caught and logged.
        coroutineScope.launch(Dispatchers.Main) {
            try { scPlayerStateListener?.onStateChanged(state, detail) } catch (e: Exception) {
                Log.w(TAG, "dispatch player state error: ${e.message}")
            }
        }
    }

    internal fun notifyFirstFrameRendered() {
        // Returns early after the first call, so repeated frame notifications within one session
        // invoke the listener once.
        if (hasFirstFrameRendered) return
        hasFirstFrameRendered = true
        try { onFirstFrameRenderedListener?.invoke() } catch (e: Exception) {
            Log.w(TAG, "dispatch first frame error: ${e.message}")
        }
    }

    /**
     * Synchronized because it is entered both from the audio module's playback callback and from
     * the polling coroutine; the lock makes the check-and-set on the latch atomic, so the listener
     * fires once.
     */
    @Synchronized
    private fun notifyFirstAudioFrameRendered() {
        if (hasFirstAudioFrameRendered) return
        hasFirstAudioFrameRendered = true
        try {
            onFirstAudioFrameRenderedListener?.invoke()
            // Stopping the monitor here ends polling when the audio module reported first; when
            // the poller itself got here, it cancels its own job, which breaks out right after
            // anyway.
            stopFirstAudioFrameMonitor()
        } catch (e: Exception) {
            Log.w(TAG, "dispatch first audio frame error: ${e.message}")
        }
    }

    fun play(url: String) {
        // Convenience overload that plays with a default WhepConfig.
        play(url, WhepConfig())
    }

    /**
     * Start WHEP playback with the given configuration.
     */
    fun play(url: String, config: WhepConfig) {
        // A session still running is released first, so its connection and sinks do not outlive it.
        if (peerConnection != null) cleanup()
        // The latches are reset on the caller's thread before the IO coroutine starts, so
        // first-frame and first-audio events are reported again for this session.
        hasFirstFrameRendered = false
        hasFirstAudioFrameRendered = false
        stopFirstAudioFrameMonitor()
        // The setup runs on IO because it does native WebRTC work and leads into the blocking HTTP
        // exchange; a failure before the offer is requested ends in cleanup() and a Failed state.
        coroutineScope.launch(Dispatchers.IO) {
            try {
                // Resolve the final WHEP URL (Kiwi RS or local conversion)
                val finalWhepUrl = buildFinalWhepUrl(url, config)
                Log.d(TAG, "Starting WHEP play from: $finalWhepUrl (orig=$url)")
                // Recorded for setVideoEnabled, which needs the sink mode when it re-attaches the
                // track.
                lastConfig = config

                // Step 1: Initialize WebRTC once
                WebRtcInitializer.ensureInitialized(context)
                isWebRtcInitialized = true

                // Step 2: Create PeerConnectionFactory if needed
                if (peerConnectionFactory == null) {
                    val adm = createAudioDeviceModule()
                    val factoryBuilder = PeerConnectionFactory.builder()
                        .setVideoEncoderFactory(
                            DefaultVideoEncoderFactory(
                                eglContext,
                                true,
                                true
                            )
                        )
                        .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglContext))
                    // A null module means its creation failed; the factory is then built without a
                    // module from this client, the track-start callback is not wired, and only the
                    // stats poller can report first audio.
                    if (adm != null) {
                        factoryBuilder.setAudioDeviceModule(adm)
                    }

                    peerConnectionFactory = try {
                        factoryBuilder.createPeerConnectionFactory().also {
                            audioDeviceModule = adm
                        }
                    } catch (e: Exception) {
                        // Released here because the module was never stored in audioDeviceModule,
                        // so cleanup() would not reach it.
                        adm?.release()
                        Log.w(TAG, "createPeerConnectionFactory failed: ${e.message}")
                        null
                    }
                }

                if (peerConnectionFactory == null) {
                    Log.e(TAG, "Failed to create PeerConnectionFactory")
                    dispatchState(
                        SCPlayerState.SCPlayerStateFailed,
                        "创建WebRTC工厂失败"
                    )
                    // cleanup() also takes over any local EglBase the codec factories created, so
                    // it is released with the rest.
                    cleanup()
                    return@launch
                }

                // Step 3: Create RTCConfiguration and PeerConnection
                val rtcConfig = PeerConnection.RTCConfiguration(emptyList()).apply {
                    sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
                    enableCpuOveruseDetection = false
                    continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
                     tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.ENABLED
                }

                // WhepPeerConnectionObserver gets connection events for this client and this
                // session's config.
                peerConnection = peerConnectionFactory!!.createPeerConnection(
                    rtcConfig,
                    WhepPeerConnectionObserver(this@WhepClient, config)
                )

                if (peerConnection == null) {
                    Log.e(TAG, "Failed to create peer connection")
                    dispatchState(
                        SCPlayerState.SCPlayerStateFailed,
                        "创建WebRTC连接失败"
                    )
                    cleanup()
                    return@launch
                }

                // Step 4: Add transceivers (if supported)
                try {
                    // Both transceivers are receive-only: the client sends no media and asks the
                    // server for one video and one audio stream. A failure here is only logged,
                    // and the offer is still created with the constraints below.
                    peerConnection!!.addTransceiver(
                        MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO,
                        RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY)
                    )
                    peerConnection!!.addTransceiver(
                        MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO,
                        RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY)
                    )
                } catch (e: Exception) {
                    Log.w(TAG, "addTransceiver failed or not supported: ${e.message}")
                }

                // Step 5: Create and set local description (offer)
                val mediaConstraints = MediaConstraints().apply {
                    mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"))
                    mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
                }

                // The offer observer receives the config, this client and the resolved URL; the
                // rest of the exchange proceeds from its callbacks, so this coroutine ends before
                // any answer arrives.
                peerConnection!!.createOffer(
                    WhepOfferObserver(
                        config,
                        this@WhepClient,
                        finalWhepUrl
                    ), mediaConstraints
                )
            } catch (e: Exception) {
                // Any unexpected exception tears down partial state first, then reports Failed
                // with the exception's message.
                Log.e(TAG, "Error in WHEP play", e)
                cleanup()
                dispatchState(SCPlayerState.SCPlayerStateFailed, e.message)
            }
        }
    }

    internal fun startStatsCollection() {
        // Idempotent: a call while collection runs is ignored. The connection is passed as a
        // lambda, so each sample reads the current peerConnection rather than the one present at
        // start.
        if (statsCollector != null) return
        val collector = RtcStatsCollector(coroutineScope)
        collector.start({ peerConnection }, object : RtcStatsCollector.Listener {
            override fun onStats(report: RtcStatsCollector.RtcStatsSnapshot) {
                // statsListener is read for each snapshot, so it may be set or cleared while
                // collection runs.
                statsListener?.invoke(report)
            }

        })
        statsCollector = collector
    }

    private fun stopStatsCollection() {
        statsCollector?.stop()
        statsCollector = null
    }

    internal fun addOneShotFirstFrameListener() {
        try {
            // EglRenderer drops a frame listener after delivering one frame, which makes this
            // one-shot; scale 1.0 with a null drawer asks for the frame at full size with the
            // default drawer. The handler hops to the main dispatcher before reporting.
            val listener = EglRenderer.FrameListener { _ ->
                coroutineScope.launch(Dispatchers.Main) {
                    firstFrameRendered()
                }
            }
            surfaceViewRenderer.addFrameListener(listener, 1.0f, null)
        } catch (e: Exception) {
            Log.w(TAG, "addOneShotFirstFrameListener failed: ${e.message}")
        }
    }

    /**
     * The track-state callback fires when the audio module starts playout; it feeds the same
     * once-only notifier that the stats poller uses.
     */
    private fun createAudioDeviceModule(): AudioDeviceModule? {
        return try {
            JavaAudioDeviceModule.builder(context.applicationContext)
                .setAudioTrackStateCallback(object : JavaAudioDeviceModule.AudioTrackStateCallback {
                    override fun onWebRtcAudioTrackStart() {
                        notifyFirstAudioFrameRendered()
                    }

                    override fun onWebRtcAudioTrackStop() {
                        // no-op
                    }
                })
                .createAudioDeviceModule()
        } catch (e: Exception) {
            Log.w(TAG, "createAudioDeviceModule failed: ${e.message}")
            null
        }
    }

    internal fun startFirstAudioFrameMonitor() {
        // Skipped when first audio was already reported or a poll job exists, so repeated calls
        // leave at most one job running.
        if (hasFirstAudioFrameRendered || firstAudioFrameJob != null) return
        val job = coroutineScope.launch(Dispatchers.Default) {
            while (isActive) {
                // A null connection means the session was cleaned up, which ends the loop even
                // when the job itself was not cancelled.
                val pc = peerConnection ?: break
                // While audio is muted the loop only waits, so bytes arriving on a muted track are
                // not counted as the first audio frame.
                if (!remoteAudioEnabled) {
                    delay(firstAudioFramePollIntervalMs)
                    continue
                }
                // A stats failure counts as no bytes yet, and the loop retries after the interval.
                // Example: readings of 0 and then 1500 fire the listener on the second poll, about
                // 200 ms after the first.
                val bytes = runCatching { queryInboundAudioBytes(pc) }.getOrNull()
                if (bytes != null && bytes > 0L) {
                    notifyFirstAudioFrameRendered()
                    break
                }
                delay(firstAudioFramePollIntervalMs)
            }
        }
        // Clears the field only if it still holds this job, so a job started after a stop is not
        // erased when the old one finishes.
        job.invokeOnCompletion {
            if (firstAudioFrameJob === job) {
                firstAudioFrameJob = null
            }
        }
        firstAudioFrameJob = job
    }

    private fun stopFirstAudioFrameMonitor() {
        firstAudioFrameJob?.cancel()
        firstAudioFrameJob = null
    }

    /**
     * Returns bytesReceived of the first inbound-rtp entry of kind audio that carries that member,
     * or null when none does; the older mediaType member is accepted when kind is absent.
     */
    private suspend fun queryInboundAudioBytes(pc: PeerConnection): Long? {
        val report = getStats(pc)
        for (stat in report.statsMap.values) {
            if (stat.type != "inbound-rtp") continue
            val kind = (stat.members["kind"] as? String) ?: (stat.members["mediaType"] as? String)
            if (kind != "audio") continue
            val bytes = (stat.members["bytesReceived"] as? Number)?.toLong()
            if (bytes != null) return bytes
        }
        return null
    }

    /**
     * Turns the callback-based getStats into a suspend call. The isActive checks keep a late
     * callback, or a call that throws, from resuming a continuation that was cancelled or already
     * resumed.
     */
    private suspend fun getStats(pc: PeerConnection): RTCStatsReport =
        suspendCancellableCoroutine { cont ->
            try {
                pc.getStats(object : RTCStatsCollectorCallback {
                    override fun onStatsDelivered(report: RTCStatsReport?) {
                        if (!cont.isActive) return
                        if (report == null) {
                            cont.resumeWithException(IllegalStateException("RTC stats report is null"))
                        } else {
                            cont.resume(report)
                        }
                    }
                })
            } catch (t: Throwable) {
                if (cont.isActive) cont.resumeWithException(t)
            }
        }

    /**
     * The empty string is the failure value throughout, since sendSdp returns it for any HTTP
     * error or exception. There are retryCount + 1 attempts with retryDelayMs between them:
     * retryCount 2 gives three POSTs and two waits, with no wait after the last failure.
     */
    internal suspend fun sendSdpWithRetry(
        url: String,
        sdp: SessionDescription?,
        config: WhepConfig
    ): String {
        var attempts = 0
        var lastResp = ""
        while (attempts <= config.retryCount) {
            lastResp = sendSdp(url, sdp, config)
            if (lastResp.isNotEmpty()) return lastResp
            attempts++
            if (attempts <= config.retryCount) {
                Log.w(
                    TAG,
                    "WHEP sendSdp empty/failed, retry ${attempts}/${config.retryCount} after ${config.retryDelayMs}ms"
                )
                delay(config.retryDelayMs)
            }
        }
        return ""
    }


    /**
     * Appends CRLF when it is missing, so the body ends with the line terminator SDP uses; for
     * example "v=0" becomes "v=0\r\n".
     */
    private fun ensureCrlf(text: String): String = if (text.endsWith("\r\n")) text else text + "\r\n"

    private fun preferH264BaselineOnly(sdp: String): String {
        val lines = sdp.split("\r\n").toMutableList()
        val mIdx = lines.indexOfFirst { it.startsWith("m=video") }
        if (mIdx == -1) return ensureCrlf(sdp)
        // m=video port proto payloads...
        val parts = lines[mIdx].split(" ")
        if (parts.size <= 3) return ensureCrlf(sdp)
        val payloads = parts.drop(3)
        // Discover H264 PTs from rtpmap lines
        val h264Pts = payloads.filter { pt ->
            val rtpmap = lines.firstOrNull { it.startsWith("a=rtpmap:$pt") }
            rtpmap?.contains("H264", ignoreCase = true) == true
        }
        if (h264Pts.isEmpty()) return ensureCrlf(sdp)
        // Restrict m=video to H264 PTs only
        val newMline = listOf(parts[0], parts[1], parts[2]).joinToString(" ") + " " + h264Pts.joinToString(" ")
        lines[mIdx] = newMline
        // Ensure each H264 PT has a valid fmtp with given profile-level-id; remove other codecs' fmtp
        val profileLevelId = "42e01f" // Baseline 3.1（如需高阶可改为 640c1f 等）
        h264Pts.forEach { pt ->
            val fmtpLineIdx = lines.indexOfFirst { it.startsWith("a=fmtp:$pt") }
            val newFmtp = "a=fmtp:$pt " + (
                    // keep other parameters if present, but override/insert core ones
                    run {
                        val existing = if (fmtpLineIdx != -1) lines[fmtpLineIdx].substringAfter("a=fmtp:$pt ").trim() else null
                        upsertH264Fmtp(existing, profileLevelId)
                    }
                    )
            if (fmtpLineIdx != -1) lines[fmtpLineIdx] = newFmtp else {
                // insert after rtpmap line for clarity
                val rtpmapIdx = lines.indexOfFirst { it.startsWith("a=rtpmap:$pt") }
                if (rtpmapIdx != -1) lines.add(rtpmapIdx + 1, newFmtp) else lines.add(newFmtp)
            }
        }
        // Remove rtpmap/fmtp entries for non-H264 PTs to force single codec
        for (i in lines.indices.reversed()) {
            val line = lines[i]
            if (line.startsWith("a=rtpmap:")) {
                val pt = line.substringAfter("a=rtpmap:").substringBefore(" ")
                if (pt !in h264Pts) lines.removeAt(i)
            } else if (line.startsWith("a=fmtp:")) {
                val pt = line.substringAfter("a=fmtp:").substringBefore(" ")
                if (pt !in h264Pts) lines.removeAt(i)
            }
        }
        return ensureCrlf(lines.joinToString("\r\n"))
    }

    private fun upsertH264Fmtp(existing: String?, profileLevelId: String): String {
        // Build a map of params
        val map = linkedMapOf<String, String>()
        existing?.split(";")?.forEach { kv ->
            val k = kv.trim()
            if (k.isNotEmpty()) {
                val idx = k.indexOf("=")
                if (idx > 0) map[k.substring(0, idx).trim()] = k.substring(idx + 1).trim()
                else map[k] = ""
            }
        }
        // Core params for stable negotiation
        map["profile-level-id"] = profileLevelId
        map["packetization-mode"] = "1"
        map["level-asymmetry-allowed"] = "1"
        return map.entries.joinToString(";") { (k, v) -> if (v.isEmpty()) k else "$k=$v" }
    }

    /**
     * One blocking POST of the offer per call, using connect and read timeouts from the config.
     * Only a 200 or 201 response with a non-blank body gives a non-empty result; every other
     * status and every exception, including timeouts, refused connections and unknown hosts,
     * yields "".
     */
    private fun sendSdp(url: String, sdp: SessionDescription?, config: WhepConfig): String {
        return try {
            Log.d(TAG, "Sending SDP to WHEP server: $url")
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.setRequestProperty("Content-Type", "application/sdp")
            connection.setRequestProperty("Accept", "application/sdp")
            connection.setRequestProperty("User-Agent", "Android-WHEP-Client/1.0")
            connection.doOutput = true
            connection.doInput = true
            connection.connectTimeout = config.connectTimeoutMs
            connection.readTimeout = config.readTimeoutMs

            // Log the SDP offer being sent for debugging
            if (config.verboseSdpLog) {
                Log.d(TAG, "SDP Offer being sent (trimmed): ${sdp?.description?.take(256)}...")
            }

            // Write SDP offer to request body
            val outputStream = connection.outputStream
            // A null offer sends a body made of CRLF alone.
            val sdpBytes = ensureCrlf(sdp?.description ?: "").toByteArray(Charsets.UTF_8)
            outputStream.write(sdpBytes)
            outputStream.flush()
            outputStream.close()

            // Read response
            val responseCode = connection.responseCode
            val responseMessage = connection.responseMessage
            Log.d(TAG, "WHEP server response: $responseCode $responseMessage")

            // 404 and 500 get their own log text; any other non-success status falls to the else
            // branch, which logs the error body when one can be read.
            when (responseCode) {
                HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_CREATED -> {
                    // Read the SDP answer from response body
                    val responseStream = connection.inputStream
                    val reader = BufferedReader(InputStreamReader(responseStream))
                    val response = reader.readText()
                    reader.close()
                    responseStream.close()

                    if (config.verboseSdpLog) {
                        Log.d(TAG, "WHEP SDP answer (trimmed): ${response.take(256)}...")
                    } else {
                        Log.d(TAG, "WHEP SDP response received, length: ${response.length}")
                    }
                    // A success status with a whitespace-only body is treated as a failure, so
                    // sendSdpWithRetry tries again.
                    if (response.trim().isEmpty()) {
                        Log.e(TAG, "Received empty SDP answer from server")
                        ""
                    } else {
                        response
                    }
                }

                HttpURLConnection.HTTP_NOT_FOUND -> {
                    Log.e(TAG, "WHEP endpoint not found (404). Check the URL: $url")
                    ""
                }

                HttpURLConnection.HTTP_INTERNAL_ERROR -> {
                    Log.e(
                        TAG,
                        "Server internal error (500). Server may not support WHEP or have issues"
                    )
                    ""
                }

                else -> {
                    // Read error response if available
                    val errorStream = connection.errorStream
                    val errorResponse = if (errorStream != null) {
                        try {
                            BufferedReader(InputStreamReader(errorStream)).use { it.readText() }
                        } catch (e: Exception) {
                            "Unable to read error response: ${e.message}"
                        }
                    } else {
                        "No error details available"
                    }

                    Log.e(TAG, "WHEP HTTP error: $responseCode $responseMessage")
                    Log.e(TAG, "Error response: $errorResponse")
                    ""
                }
            }
        } catch (e: SocketTimeoutException) {
            // Network-specific recoverable errors
            Log.e(TAG, "Network timeout connecting to WHEP server: $url", e)
            ""
        } catch (e: java.net.ConnectException) {
            Log.e(TAG, "Cannot connect to WHEP server: $url", e)
            ""
        } catch (e: java.net.UnknownHostException) {
            Log.e(TAG, "Unknown host: $url", e)
            ""
        } catch (e: Exception) {
            Log.e(TAG, "Unexpected error sending SDP to WHEP server: $url", e)
            ""
        }
    }

    fun stop() {
        // The public stop reports StoppedOrEnded and then tears down.
        stopInternal(emitState = true, detail = "end play")
    }

    /**
     * With emitState false the teardown runs without sending any state.
     */
    internal fun stopInternal(emitState: Boolean, detail: String? = null) {
        Log.d(TAG, "Stopping WHEP client")
        if (emitState) {
            // The state is posted before cleanup() runs, but it is delivered later on the main
            // thread.
            dispatchState(SCPlayerState.SCPlayerStateStoppedOrEnded, detail)
        }
        cleanup()
    }

    /**
     * Repeated calls do no harm: each resource field is read, nulled and only then released, so a
     * second call finds nothing left to close.
     */
    internal fun cleanup() {
        // Cancel any ongoing ICE restart loop first
        cancelIceRestartLoop()
        try {
            Log.d(TAG, "Starting WhepClient cleanup")
            stopStatsCollection()
            stopFirstAudioFrameMonitor()
            // Capture references before they are cleared below
            val attachedTrack = remoteVideoTrack
            val attachedSink = proxyVideoSink
            coroutineScope.launch(Dispatchers.Main) {
                try {
                    // Remove video track from renderer on UI thread
                    if (isVideoTrackAttached) {
                        attachedSink?.let {
                            attachedTrack?.removeSink(it)
                            it.setTarget(null)
                        } ?: run {
                            attachedTrack?.removeSink(surfaceViewRenderer)
                        }
                        isVideoTrackAttached = false
                    }
                    Log.d(TAG, "Video track removed from renderer")
                } catch (e: Exception) {
                    Log.e(TAG, "Error removing video track from renderer", e)
                }
            }

            // Clear track references
            remoteVideoTrack = null
            // The audio track is disabled before its reference is dropped, so it stops playing out
            // while the connection shuts down.
            remoteAudioTrack?.setEnabled(false)
            remoteAudioTrack = null
            // Close peer connection
            val closedConnection = peerConnection
            // close() runs now so media and ICE stop at once, while dispose() waits for the
            // delayed block below.
            closedConnection?.close()
            peerConnection = null
            proxyVideoSink = null
            // The enable flags are reset so the next session starts with both audio and video on,
            // whatever the user set before.
            remoteVideoEnabled = true
            remoteAudioEnabled = true
            lastConfig = null
            // This session's factory, audio module and EglBase are taken off the client now, so a
            // play() within the delay builds its own instead of using ones about to be disposed.
            val factory = peerConnectionFactory
            peerConnectionFactory = null
            val adm = audioDeviceModule
            audioDeviceModule = null
            val eglBase = localEglBase
            localEglBase = null
            // Use delayed disposal to ensure all tasks are completed
            coroutineScope.launch(Dispatchers.IO) {
                try {
                    // Wait for any remaining tasks to complete
                    delay(100)
                    closedConnection?.dispose()
                    factory?.dispose()
                    Log.d(TAG, "PeerConnectionFactory disposed")
                    adm?.release()
                    Log.d(TAG, "AudioDeviceModule released")
                    eglBase?.release()
                    Log.d(TAG, "Local EglBase released")
                } catch (e: Exception) {
                    Log.e(TAG, "Error in delayed cleanup", e)
                }
            }
            Log.d(TAG, "WhepClient cleanup initiated")
        } catch (e: Exception) {
            Log.e(TAG, "Error during WHEP cleanup", e)
        }
    }

    internal fun attachVideoTrackToRenderer(track: VideoTrack?, config: WhepConfig) {
        try {
            if (track != null) {
                if (config.enableProxyVideoSink) {
                    // In proxy mode the existing sink is reused and pointed at the renderer again;
                    // otherwise the renderer itself is the track's sink. A null track changes
                    // nothing, not even the attached flag.
                    val sink = proxyVideoSink ?: ProxyVideoSink().also { proxyVideoSink = it }
                    sink.setTarget(surfaceViewRenderer)
                    track.addSink(sink)
                } else {
                    track.addSink(surfaceViewRenderer)
                }
                isVideoTrackAttached = true
                Log.d(TAG, "Remote video track added to SurfaceViewRenderer successfully")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error attaching video track to renderer", e)
        }
    }

    /**
     * Undoes whichever mode attach used: a proxy is unhooked and dropped so the next attach builds
     * a new one, otherwise the renderer is removed as a sink. remoteVideoTrack itself is kept.
     */
    internal fun detachVideoTrackFromRenderer() {
        try {
            proxyVideoSink?.let {
                remoteVideoTrack?.removeSink(it)
                it.setTarget(null)
                proxyVideoSink = null
            } ?: run {
                remoteVideoTrack?.removeSink(surfaceViewRenderer)
            }
            isVideoTrackAttached = false
            Log.d(TAG, "Remote video track detached from SurfaceViewRenderer")
        } catch (e: Exception) {
            Log.e(TAG, "Error detaching video track from renderer", e)
        }
    }

     /**
      * Disabling mutes the track and detaches it from the renderer; enabling re-attaches only when
      * a track exists and is not attached yet, reusing the session's config so the same sink mode
      * is chosen.
      */
     fun setVideoEnabled(enable: Boolean) {
        remoteVideoEnabled = enable
        remoteVideoTrack?.setEnabled(enable)

        if (!enable) {
            detachVideoTrackFromRenderer()
            return
        }

        val track = remoteVideoTrack ?: return
        if (!isVideoTrackAttached) {
            // lastConfig is null once cleanup() has run, and defaults are used in that case.
            val cfg = lastConfig ?: WhepConfig()
            attachVideoTrackToRenderer(track, cfg)
        }
    }

    fun setAudioEnabled(enable: Boolean) {
        remoteAudioEnabled = enable
        remoteAudioTrack?.setEnabled(enable)
        // Re-enabling audio before any audio was detected starts the poller again; the poller
        // skips its checks while audio is muted.
        if (enable && remoteAudioTrack != null && !hasFirstAudioFrameRendered) {
            startFirstAudioFrameMonitor()
        }
    }
    // Restart timer references
    private var iceRestartJob: Job? = null

    internal fun cancelIceRestartLoop() {
        iceRestartJob?.cancel()
        iceRestartJob = null
    }

    internal fun startIceRestartLoop() {
        if (iceRestartJob != null) return
        // The deadline is fixed when the loop starts: with the default 60000 ms, a loop started at
        // time T gets T + 60000, and a non-positive timeout gives 0 for no deadline. A call while
        // a loop runs is ignored, so the first deadline stands.
        val deadline = if (idleTimeoutMs > 0L) System.currentTimeMillis() + idleTimeoutMs else 0L
        val job = coroutineScope.launch(Dispatchers.IO) {
            runIceRestartLoop(this, deadline)
        }
        job.invokeOnCompletion {
            // Completion resets the field so a later call can start a fresh loop. Only the job
            // that is still current clears it, as a new loop may already be stored.
            if (iceRestartJob === job) iceRestartJob = null
        }
        iceRestartJob = job
    }

    companion object {
        private const val TAG = "WhepClient"

        @Volatile
        private var isWebRtcInitialized = false

        @Volatile
        private var isInitializing = false
    }

    /**
     * Build final WHEP URL supporting RS/kiwi resolution and RTMP conversion when possible,
     * carrying over the input's extra query parameters to converted URLs.
     */
    private fun buildFinalWhepUrl(input: String, cfg: WhepConfig): String {
        // forceExactUrl skips every rewrite and returns the input unchanged.
        if (cfg.forceExactUrl) return input
        // Extra query parameters of the input are worked out once and carried onto any URL rebuilt
        // below.
        val extraQuery = extractExtraQuery(input)
        // 如果配置要求使用 Kiwi 且输入包含/等效指定 rsname，则尝试转换为 RTC URL
        if (cfg.enableKiwi && cfg.rsname.isNotEmpty() && KiwiManager.isInitialized()) {
            try {
                val converted = KiwiManager.convertRsToStreamUrl(cfg.rsname, KiwiManager.StreamMode.RTC)
                if (!converted.isNullOrEmpty()) {
                    if (cfg.forceExactUrl) {
                        val replaced = replaceHostKeepingPath(input, converted)
                        if (replaced != null) return replaced
                    }
                    // converted 例如 host:port，尽量保留原始 app/stream
                    val app = extractAppFromRtmp(input) ?: cfg.appName
                    val stream = extractStreamFromRtmp(input) ?: cfg.streamName
                    val base = "http://$converted/index/api/whep?app=$app&stream=$stream"
                    return appendExtraQuery(base, extraQuery)
                }
            } catch (e: Exception) {
                Log.w(TAG, "Kiwi 转换失败，回退到本地 WHEP URL 转换: ${e.message}")
            }
        }

        // 本地兜底：支持 rtmp:// 转 HTTP-WHEP，或将 /live/ 替换为 /whep/
        return try {
            val lower = input.lowercase()
            when {
                lower.startsWith("http://") || lower.startsWith("https://") -> {
                    if (lower.contains("/whep")) input else input.replace("/live/", "/whep/")
                }
                lower.startsWith("rtmp://") -> {
                    val uri = java.net.URI(input)
                    val host = buildString {
                        append(uri.host ?: "")
                        if (uri.port != -1) append(":").append(uri.port)
                    }
                    val segs = uri.path?.trim('/')?.split('/') ?: emptyList()
                    val app = segs.getOrNull(0) ?: cfg.appName
                    val stream = segs.getOrNull(1) ?: cfg.streamName
                    val base = "http://$host/index/api/whep?app=$app&stream=$stream"
                    appendExtraQuery(base, extraQuery)
                }
                else -> input
            }
        } catch (e: Exception) {
            // A URI parse failure returns the input unchanged.
            Log.w(TAG, "WHEP URL 本地转换失败，使用原始输入: ${e.message}")
            input
        }
    }

    private fun extractAppFromRtmp(url: String): String? {
        return try {
            val uri = java.net.URI(url)
            val seg = uri.path?.trim('/')?.split('/') ?: return null
            seg.getOrNull(0)
        } catch (_: Exception) { null }
    }

    private fun extractStreamFromRtmp(url: String): String? {
        return try {
            val uri = java.net.URI(url)
            val seg = uri.path?.trim('/')?.split('/') ?: return null
            seg.getOrNull(1)
        } catch (_: Exception) { null }
    }

    private fun replaceHostKeepingPath(url: String, ip: String): String? {
        return try {
            val uri = java.net.URI(url)
            val scheme = uri.scheme ?: "http"
            val (host, portOverride) = parseHostPort(ip)
            if (host.isBlank()) return null
            val port = portOverride ?: uri.port
            java.net.URI(scheme, uri.userInfo, host, port, uri.path, uri.query, uri.fragment).toString()
        } catch (e: Exception) {
            Log.w(TAG, "replaceHostKeepingPath failed: ${e.message}")
            null
        }
    }

    /**
     * Keeps each raw, still-encoded parameter except app and stream, which the rebuilt URL sets
     * itself. A parameter with no '=' gets an empty key and is dropped too: ?app=x&token=abc&flag
     * gives token=abc.
     */
    private fun extractExtraQuery(input: String): String {
        val raw = runCatching { java.net.URI(input).rawQuery }.getOrNull().orEmpty()
        if (raw.isBlank()) return ""
        return raw.split("&").filter { param ->
            val key = param.substringBefore("=", "")
            key.isNotBlank() && key != "app" && key != "stream"
        }.joinToString("&")
    }

    private fun appendExtraQuery(baseUrl: String, extraQuery: String): String {
        // Joins with & when the base already has a query, as both WHEP bases built here do, and
        // with ? otherwise.
        if (extraQuery.isBlank()) return baseUrl
        val separator = if (baseUrl.contains("?")) "&" else "?"
        return "$baseUrl$separator$extraQuery"
    }

    private fun parseHostPort(input: String): Pair<String, Int?> {
        val trimmed = input.trim()
        if (trimmed.isBlank()) return "" to null
        if (trimmed.contains("://")) {
            return try {
                val uri = java.net.URI(trimmed)
                val host = uri.host ?: trimmed
                host to if (uri.port >= 0) uri.port else null
            } catch (_: Exception) {
                trimmed to null
            }
        }
        if (trimmed.startsWith("[")) {
            val end = trimmed.indexOf(']')
            if (end > 1) {
                val host = trimmed.substring(1, end)
                val port = if (end + 1 < trimmed.length && trimmed[end + 1] == ':') {
                    trimmed.substring(end + 2).toIntOrNull()
                } else {
                    null
                }
                return host to port
            }
        }
        val firstColon = trimmed.indexOf(':')
        val lastColon = trimmed.lastIndexOf(':')
        if (lastColon > 0 && firstColon == lastColon) {
            val port = trimmed.substring(lastColon + 1).toIntOrNull()
            if (port != null) return trimmed.substring(0, lastColon) to port
        }
        return trimmed to null
    }
}
