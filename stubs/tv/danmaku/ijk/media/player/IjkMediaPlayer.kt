// Stand-in for the ijkplayer API (tv.danmaku.ijk.media.player), which is not served and whose
// player is native code. Nothing is decoded: the player records the options, data source, surface,
// volume, position and state it is given, keeps its listeners, and lets a caller raise the info,
// error, completion and video-size events that the native player would.
package tv.danmaku.ijk.media.player

import android.view.Surface

interface IMediaPlayer {
    fun interface OnInfoListener {
        fun onInfo(mp: IMediaPlayer, what: Int, extra: Int): Boolean
    }

    fun interface OnErrorListener {
        fun onError(mp: IMediaPlayer, what: Int, extra: Int): Boolean
    }

    fun interface OnCompletionListener {
        fun onCompletion(mp: IMediaPlayer)
    }

    fun interface OnVideoSizeChangedListener {
        fun onVideoSizeChanged(mp: IMediaPlayer, width: Int, height: Int, sarNum: Int, sarDen: Int)
    }

    companion object {
        const val MEDIA_INFO_VIDEO_RENDERING_START = 3
        const val MEDIA_INFO_BUFFERING_START = 701
        const val MEDIA_INFO_BUFFERING_END = 702
        const val MEDIA_INFO_AUDIO_RENDERING_START = 10002
    }
}

class IjkMediaPlayer : IMediaPlayer {
    enum class State { IDLE, PREPARING, STARTED, PAUSED, STOPPED, RELEASED }

    private val recordedOptions = LinkedHashMap<String, Any>()
    private var onInfoListener: IMediaPlayer.OnInfoListener? = null
    private var onErrorListener: IMediaPlayer.OnErrorListener? = null
    private var onCompletionListener: IMediaPlayer.OnCompletionListener? = null
    private var onVideoSizeChangedListener: IMediaPlayer.OnVideoSizeChangedListener? = null
    private var firstFrameRendered = false

    /** Options as "category:name" to the value given. */
    val options: Map<String, Any> get() = recordedOptions
    var dataSource: String? = null
        private set
    var surface: Surface? = null
        private set
    var volume: Pair<Float, Float> = 1f to 1f
        private set
    var state = State.IDLE
        private set
    /**
     * The position changes only through seekTo and never advances during playback, whereas the
     * native player reports where it is playing.
     */
    var currentPosition = 0L
        private set
    var isBuffering = false
        private set
    /**
     * Both cached durations are fixed at zero here, while the native player reports how many
     * milliseconds of each it has buffered.
     */
    val videoCachedDuration: Long get() = 0L
    val audioCachedDuration: Long get() = 0L

    init {
        created.add(this)
    }

    fun setOption(category: Int, name: String, value: Long) {
        recordedOptions["$category:$name"] = value
    }

    fun setOption(category: Int, name: String, value: String) {
        recordedOptions["$category:$name"] = value
    }

    fun setSurface(surface: Surface?) {
        this.surface = surface
    }

    fun setVolume(left: Float, right: Float) {
        volume = left to right
    }

    fun setDataSource(path: String) {
        check(state == State.IDLE) { "setDataSource in state $state" }
        dataSource = path
    }

    fun prepareAsync() {
        checkNotNull(dataSource) { "prepareAsync without a data source" }
        // Preparing only marks the state here and never finishes, whereas the native player
        // prepares in the background and then reports that it is prepared.
        state = State.PREPARING
    }

    fun start() {
        state = State.STARTED
    }

    fun pause() {
        state = State.PAUSED
    }

    fun stop() {
        state = State.STOPPED
    }

    fun release() {
        state = State.RELEASED
    }

    fun seekTo(msec: Long) {
        currentPosition = msec
    }

    /** The stand-in never changes its playback speed. */
    fun getSpeed(defaultSpeed: Float): Float = 1.0f

    fun hasFirstFrameRendered(): Boolean = firstFrameRendered

    fun setOnInfoListener(listener: IMediaPlayer.OnInfoListener?) {
        onInfoListener = listener
    }

    fun setOnErrorListener(listener: IMediaPlayer.OnErrorListener?) {
        onErrorListener = listener
    }

    fun setOnCompletionListener(listener: IMediaPlayer.OnCompletionListener?) {
        onCompletionListener = listener
    }

    fun setOnVideoSizeChangedListener(listener: IMediaPlayer.OnVideoSizeChangedListener?) {
        onVideoSizeChangedListener = listener
    }

    /** Raises an info event as the native player would, keeping the buffering and first-frame flags. */
    fun raiseInfo(what: Int, extra: Int = 0): Boolean {
        when (what) {
            IMediaPlayer.MEDIA_INFO_BUFFERING_START -> isBuffering = true
            IMediaPlayer.MEDIA_INFO_BUFFERING_END -> isBuffering = false
            IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START -> firstFrameRendered = true
        }
        return onInfoListener?.onInfo(this, what, extra) ?: false
    }

    fun raiseError(what: Int, extra: Int = 0): Boolean {
        state = State.IDLE
        return onErrorListener?.onError(this, what, extra) ?: false
    }

    fun raiseCompletion() {
        state = State.STOPPED
        onCompletionListener?.onCompletion(this)
    }

    fun raiseVideoSizeChanged(width: Int, height: Int, sarNum: Int, sarDen: Int) {
        onVideoSizeChangedListener?.onVideoSizeChanged(this, width, height, sarNum, sarDen)
    }

    companion object {
        const val OPT_CATEGORY_FORMAT = 1
        const val OPT_CATEGORY_PLAYER = 4

        /** Every player made in this process, oldest first, so a caller can raise events on them. */
        val created: MutableList<IjkMediaPlayer> = java.util.Collections.synchronizedList(ArrayList())

        @Volatile
        var librariesLoaded = false
            private set

        @Volatile
        var profiling = false
            private set

        @JvmStatic
        fun loadLibrariesOnce(libLoader: Any?) {
            // The loader is ignored and nothing is loaded, whereas the real call loads the
            // player's native libraries, through the loader when one is given.
            librariesLoaded = true
        }

        @JvmStatic
        fun native_profileBegin(libName: String) {
            check(librariesLoaded) { "native libraries are not loaded" }
            profiling = true
        }

        @JvmStatic
        fun native_profileEnd() {
            profiling = false
        }
    }
}
