// Stand-in for the org.webrtc media classes the SDK uses: tracks, sinks, frames, EGL and the
// SurfaceViewRenderer (libwebrtc for Android ships only device-native code). Nothing is decoded or
// drawn: a received video track hands blank frames to its sinks, and the renderer passes each
// frame it gets to its one-shot frame listeners.
package org.webrtc

import android.content.Context
import android.view.SurfaceView
import java.util.concurrent.CopyOnWriteArrayList

class VideoFrame(val width: Int, val height: Int, val rotation: Int, val timestampNs: Long)

fun interface VideoSink {
    fun onFrame(frame: VideoFrame)
}

open class MediaStreamTrack internal constructor() {
    enum class MediaType { MEDIA_TYPE_AUDIO, MEDIA_TYPE_VIDEO }

    @Volatile
    private var enabled = true

    fun enabled(): Boolean = enabled

    fun setEnabled(enable: Boolean): Boolean {
        enabled = enable
        return true
    }
}

class AudioTrack internal constructor() : MediaStreamTrack()

class VideoTrack internal constructor() : MediaStreamTrack() {
    private val sinks = CopyOnWriteArrayList<VideoSink>()

    fun addSink(sink: VideoSink) {
        sinks.addIfAbsent(sink)
    }

    fun removeSink(sink: VideoSink) {
        sinks.remove(sink)
    }

    /** Called by the engine for each received frame; a disabled track passes nothing on. */
    internal fun deliver(frame: VideoFrame) {
        if (enabled()) sinks.forEach { it.onFrame(frame) }
    }
}

class EglBase private constructor() {
    /** The stand-in's context knows whether its EglBase was released. */
    interface Context {
        val isReleased: Boolean
    }

    val eglBaseContext: Context = object : Context {
        override val isReleased get() = released
    }

    @Volatile
    var released = false
        private set

    fun release() {
        released = true
    }

    companion object {
        @JvmStatic
        fun create(): EglBase = EglBase()
    }
}

class EglRenderer private constructor() {
    fun interface FrameListener {
        fun onFrame(frame: VideoFrame)
    }
}

class RendererCommon private constructor() {
    enum class ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }

    interface RendererEvents

    interface GlDrawer
}

class SurfaceViewRenderer(context: Context) : SurfaceView(context), VideoSink {
    private val frameListeners = CopyOnWriteArrayList<EglRenderer.FrameListener>()

    @Volatile
    private var initialized = false

    fun init(sharedContext: EglBase.Context?, rendererEvents: RendererCommon.RendererEvents?) {
        check(!initialized) { "Already initialized" }
        initialized = true
    }

    fun release() {
        initialized = false
        frameListeners.clear()
    }

    fun setEnableHardwareScaler(enabled: Boolean) {
        // Nothing is drawn by the stand-in.
    }

    fun setScalingType(matchOrientation: RendererCommon.ScalingType, mismatchOrientation: RendererCommon.ScalingType) {
        // Nothing is drawn by the stand-in.
    }

    /** The listener gets the next frame once and is then dropped, as in the real renderer. */
    fun addFrameListener(listener: EglRenderer.FrameListener, scale: Float, drawer: RendererCommon.GlDrawer?) {
        // scale and drawer are ignored, and the listener gets the raw frame. The real renderer
        // hands its listener a Bitmap scaled by this factor.
        frameListeners.add(listener)
    }

    /** Frames that arrive before init() or after release() are dropped. */
    override fun onFrame(frame: VideoFrame) {
        if (!initialized) return
        for (listener in frameListeners) {
            if (frameListeners.remove(listener)) listener.onFrame(frame)
        }
    }
}
