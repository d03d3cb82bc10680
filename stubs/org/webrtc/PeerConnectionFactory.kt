// Stand-in for org.webrtc.PeerConnectionFactory and the codec factories handed to it (libwebrtc
// for Android ships only device-native code). A factory can only be built after initialize(), as
// in the real library, and it creates the stand-in PeerConnection.
package org.webrtc

import android.content.Context
import java.util.concurrent.CopyOnWriteArrayList
import org.webrtc.audio.AudioDeviceModule

class DefaultVideoEncoderFactory(
    val eglContext: EglBase.Context?,
    val enableIntelVp8Encoder: Boolean,
    val enableH264HighProfile: Boolean
)

/** Decoding needs a live EGL context: one whose EglBase was released can't back the decoders. */
class DefaultVideoDecoderFactory(val eglContext: EglBase.Context?) {
    init {
        check(eglContext?.isReleased != true) { "EGL context of a released EglBase" }
    }
}

class PeerConnectionFactory private constructor(private val audioDeviceModule: AudioDeviceModule?) {

    class InitializationOptions private constructor(val applicationContext: Context) {
        class Builder internal constructor(private val applicationContext: Context) {
            fun createInitializationOptions(): InitializationOptions = InitializationOptions(applicationContext)
        }

        companion object {
            @JvmStatic
            fun builder(applicationContext: Context): Builder = Builder(applicationContext)
        }
    }

    class Builder internal constructor() {
        private var audioDeviceModule: AudioDeviceModule? = null

        fun setAudioDeviceModule(audioDeviceModule: AudioDeviceModule): Builder = apply {
            this.audioDeviceModule = audioDeviceModule
        }

        /** The stand-in decodes nothing, so the codec factories are not kept. */
        fun setVideoEncoderFactory(factory: DefaultVideoEncoderFactory): Builder = this

        fun setVideoDecoderFactory(factory: DefaultVideoDecoderFactory): Builder = this

        fun createPeerConnectionFactory(): PeerConnectionFactory {
            check(initialized) { "PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory." }
            return PeerConnectionFactory(audioDeviceModule)
        }
    }

    @Volatile
    private var disposed = false
    private val connections = CopyOnWriteArrayList<PeerConnection>()

    /**
     * The configuration is never read, so ICE servers and the other policies have no effect here,
     * unlike in libwebrtc.
     */
    fun createPeerConnection(config: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        if (disposed) null else PeerConnection(audioDeviceModule, observer).also { connections.add(it) }

    /** Connections live on the factory's threads, so disposing it ends those it created. */
    fun dispose() {
        disposed = true
        connections.forEach { it.close() }
    }

    companion object {
        @Volatile
        private var initialized = false

        @JvmStatic
        fun initialize(options: InitializationOptions) {
            // The options are not used. libwebrtc loads and initialises its native library at this
            // point.
            initialized = true
        }

        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
