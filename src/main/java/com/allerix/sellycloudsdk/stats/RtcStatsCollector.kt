/*
 * Turns WebRTC stats into per-second snapshots. start launches a loop on the scope that asks the
 * current peer connection for stats each second. Each report is converted in toSnapshot and
 * delivered to the listener through a further launch on the same scope. Bitrates need the previous
 * report, so toSnapshot keeps the last timestamp and byte totals between calls. start resets the
 * timestamp, so a restarted collector's first snapshot reports 0 kbps.
 */
package com.allerix.sellycloudsdk.stats

import kotlin.math.roundToLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.webrtc.PeerConnection
import org.webrtc.RTCStatsReport

/**
 * Polls the peer connection's stats every second and hands each report, reduced to a
 * [RtcStatsSnapshot], to the listener on [scope].
 */
class RtcStatsCollector(private val scope: CoroutineScope) {

    interface Listener {
        fun onStats(report: RtcStatsSnapshot)
    }

    /**
     * Bitrates come from the byte deltas between this report and the previous one, so the first
     * snapshot reports 0. rttMs is null when no succeeded candidate pair reports a round trip.
     */
    data class RtcStatsSnapshot(
        val timestampMs: Long,
        val videoBitrateKbps: Long,
        val audioBitrateKbps: Long,
        val videoFps: Double,
        val videoWidth: Int,
        val videoHeight: Int,
        val packetsLost: Long,
        val rttMs: Double?
    )

    /**
     * The polling loop; start always calls stop first, so a second start replaces the old loop
     * instead of adding one.
     */
    private var job: Job? = null
    /**
     * In microseconds; a negative value means no previous report yet.
     */
    private var lastTimestampUs = -1.0
    private var lastVideoBytes = 0L
    private var lastAudioBytes = 0L

    fun start(pcSupplier: () -> PeerConnection?, listener: Listener) {
        stop()
        lastTimestampUs = -1.0
        job = scope.launch {
            while (isActive) {
                // The supplier is read every tick, so a replaced peer connection is picked up and
                // a null one skips the tick. getStats answers asynchronously, so the loop does not
                // wait for the report.
                pcSupplier()?.getStats { report ->
                    if (report != null) {
                        val snapshot = toSnapshot(report)
                        scope.launch { listener.onStats(snapshot) }
                    }
                }
                delay(POLL_INTERVAL_MS)
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
    }

    private fun toSnapshot(report: RTCStatsReport): RtcStatsSnapshot {
        var videoBytes = 0L
        var audioBytes = 0L
        var fps = 0.0
        var width = 0
        var height = 0
        var packetsLost = 0L
        var rttMs: Double? = null
        // When several candidate pairs have succeeded, the last one iterated sets rttMs.
        // currentRoundTripTime is in seconds, so 0.045 gives 45.0 ms.
        for (stat in report.statsMap.values) {
            val members = stat.members
            when (stat.type) {
                "inbound-rtp" -> {
                    // Byte and loss counters are summed over all inbound RTP streams, and a
                    // missing member counts as 0. Frame rate and size keep the last video stream's
                    // values.
                    val bytes = (members["bytesReceived"] as? Number)?.toLong() ?: 0L
                    packetsLost += (members["packetsLost"] as? Number)?.toLong() ?: 0L
                    // Falls back to mediaType when kind is absent.
                    when (members["kind"] ?: members["mediaType"]) {
                        "video" -> {
                            videoBytes += bytes
                            fps = (members["framesPerSecond"] as? Number)?.toDouble() ?: fps
                            width = (members["frameWidth"] as? Number)?.toInt() ?: width
                            height = (members["frameHeight"] as? Number)?.toInt() ?: height
                        }
                        "audio" -> audioBytes += bytes
                    }
                }
                "candidate-pair" -> if (members["state"] == "succeeded") {
                    (members["currentRoundTripTime"] as? Number)?.let { rttMs = it.toDouble() * 1000.0 }
                }
            }
        }
        // Report timestamps are in microseconds, so this is the gap in milliseconds.
        val elapsedMs = (report.timestampUs - lastTimestampUs) / 1000.0
        // Requires a previous report and a positive gap, so a repeated timestamp never divides by
        // zero.
        val hasPrevious = lastTimestampUs >= 0.0 && elapsedMs > 0.0
        // Bytes times 8 over milliseconds gives kilobits per second: 250,000 more bytes over 1000
        // ms is 2,000,000 / 1000 = 2000 kbps. A drop in the byte total gives 0 rather than a
        // negative rate.
        fun kbps(bytes: Long, lastBytes: Long): Long =
            if (hasPrevious) ((bytes - lastBytes) * 8 / elapsedMs).roundToLong().coerceAtLeast(0L) else 0L
        val snapshot = RtcStatsSnapshot(
            timestampMs = (report.timestampUs / 1000.0).roundToLong(),
            videoBitrateKbps = kbps(videoBytes, lastVideoBytes),
            audioBitrateKbps = kbps(audioBytes, lastAudioBytes),
            videoFps = fps,
            videoWidth = width,
            videoHeight = height,
            packetsLost = packetsLost,
            rttMs = rttMs
        )
        // Saved only after the snapshot is built, so the deltas above compare with the previous
        // report.
        lastTimestampUs = report.timestampUs
        lastVideoBytes = videoBytes
        lastAudioBytes = audioBytes
        return snapshot
    }

    private companion object {
        const val POLL_INTERVAL_MS = 1000L
    }
}
