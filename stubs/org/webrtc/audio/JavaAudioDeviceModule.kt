// Stand-in for org.webrtc.audio (libwebrtc for Android ships only device-native code): an audio
// device module that plays nothing and reports playout start and stop to its track callback when
// the stand-in engine starts or stops received audio.
package org.webrtc.audio

import android.content.Context

interface AudioDeviceModule {
    fun release()
}

class JavaAudioDeviceModule private constructor(
    private val audioTrackStateCallback: AudioTrackStateCallback?
) : AudioDeviceModule {

    interface AudioTrackStateCallback {
        fun onWebRtcAudioTrackStart()
        fun onWebRtcAudioTrackStop()
    }

    class Builder internal constructor(private val context: Context) {
        private var audioTrackStateCallback: AudioTrackStateCallback? = null

        fun setAudioTrackStateCallback(callback: AudioTrackStateCallback): Builder = apply {
            audioTrackStateCallback = callback
        }

        /**
         * This module ignores the context and plays nothing, whereas the library's builder takes
         * its audio manager from the context and the module plays received audio through an
         * AudioTrack.
         */
        fun createAudioDeviceModule(): AudioDeviceModule = JavaAudioDeviceModule(audioTrackStateCallback)
    }

    private var playing = false
    private var released = false

    @Synchronized
    internal fun startPlayout() {
        if (playing || released) return
        playing = true
        audioTrackStateCallback?.onWebRtcAudioTrackStart()
    }

    @Synchronized
    internal fun stopPlayout() {
        if (!playing) return
        playing = false
        audioTrackStateCallback?.onWebRtcAudioTrackStop()
    }

    override fun release() {
        stopPlayout()
        released = true
    }

    companion object {
        @JvmStatic
        fun builder(context: Context): Builder = Builder(context)
    }
}
