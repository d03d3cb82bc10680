/*
 * Wraps two playback paths, an RTMP player drawing into a SurfaceView and a WHEP client drawing
 * into a WebRTC SurfaceViewRenderer, behind one player that reports to a single delegate. A
 * factory fixes the source and an initial mode; attaching a render view then picks the protocol,
 * and it must come before play, which otherwise throws. prepareToPlay turns the source into a
 * cached URL, and play sends it to the path for the current protocol. Both backends report through
 * listeners into one state mapper, which tracks reconnects and forwards states, errors and
 * first-frame events to the delegate. All of this shares one coroutine scope, which release
 * cancels.
 */
package com.allerix.sellycloudsdk

import android.content.Context
import android.util.Log
import android.view.Gravity
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.allerix.sellycloudsdk.stats.RtcStatsCollector
import com.allerix.sellycloudsdk.widget.AspectRatioSurfaceView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import org.webrtc.EglBase
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer

/**
 * Unified entry for Selly Live playback.
 *
 * Flow:
 * - initWithUrl/initWithStreamId to create
 * - attachRenderView(...) to bind a render view (auto-creates SurfaceView or SurfaceViewRenderer and returns it)
 * - prepareToPlay() for URL parse/cache
 * - play() to start
 * - pause()/play() to resume, stop() to end
 */
class SellyLiveVideoPlayer private constructor(
    private val appContext: Context,
    private val scope: CoroutineScope,
    private var liveMode: SellyLiveMode,
    private var source: Source
) {
    /**
     * Each factory gives the player its own scope, a SupervisorJob on Dispatchers.Main.immediate,
     * so one failed child coroutine does not cancel the others; release cancels the whole scope.
     */
    companion object {
        private const val TAG = "SellyLiveVideoPlayer"
        fun initWithUrl(context: Context, url: String): SellyLiveVideoPlayer {
            val normalized = url.trim().lowercase()
            val liveMode = if (normalized.startsWith("rtmp://")) {
                SellyLiveMode.RTMP
            } else {
                SellyLiveMode.RTC
            }
            return SellyLiveVideoPlayer(
                appContext = context.applicationContext,
                scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate),
                liveMode = liveMode,
                source = Source.Url(url)
            )
        }

        /**
         * Nothing is checked here: a null vhost or appName is resolved against the global config,
         * and blank values fail, only when buildPreparedUrl runs.
         */
        fun initWithStreamId(
            context: Context,
            streamId: String,
            liveMode: SellyLiveMode? = null,
            vhost: String? = null,
            appName: String? = null
        ): SellyLiveVideoPlayer {
            // With no explicit mode, the global default from AlleRixManager applies.
            val resolvedMode = liveMode ?: AlleRixManager.config.defaultLiveMode
            return SellyLiveVideoPlayer(
                appContext = context.applicationContext,
                scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate),
                liveMode = resolvedMode,
                source = Source.StreamId(
                    streamId = streamId,
                    vhost = vhost,
                    appName = appName
                )
            )
        }
    }

    /**
     * Set only by switchToRtmpView and switchToWhepView. It stays null until a render view is set,
     * and play, pause and seekBy branch on it rather than on liveMode.
     */
    private enum class PlaybackProtocol {
        RTMP, WHEP
    }

    private sealed class Source {
        data class Url(val url: String) : Source()
        data class StreamId(
            val streamId: String,
            val vhost: String? = null,
            val appName: String? = null
        ) : Source()
    }

    /**
     * forceExactUrl is true only for caller-given URLs; stream-id URLs set it false.
     */
    private data class PreparedUrl(val url: String, val useKiwi: Boolean, val forceExactUrl: Boolean)

    /**
     * Cached by prepareToPlay. play rebuilds it only while it is null, so a token or mode change
     * made after preparing takes effect only after another prepareToPlay.
     */
    private var preparedUrl: String? = null

    private var preparedUseKiwi: Boolean = false

    /** Auth token; appended as a query parameter to stream-id URLs. */
    var token: String? = null

    var delegate: SellyLiveVideoPlayerDelegate? = null

    /**
     * The last state sent to the delegate; play checks it for Paused to choose resume over a fresh
     * start.
     */
    private var currentState: SellyPlayerState = SellyPlayerState.Idle

    /**
     * Each first-frame flag lets its delegate callback fire once per prepare or play, and both
     * prepareToPlay and play reset them.
     */
    private var firstFrameNotified = false

    /**
     * True while a backend is retrying; updateReconnectState changes it and handleStateChange
     * reads it to swallow interim states.
     */
    private var isReconnecting = false

    private var firstAudioFrameNotified = false

    private var protocol: PlaybackProtocol? = null

    private var isMuted: Boolean = false

    /**
     * Read from LiveRuntimeConfig once, when the player is built, and used only by
     * ensureRtmpPlayer, so later runtime changes do not reach this player.
     */
    private var playerConfig: PlayerConfig = PlayerConfig.forRtmpLive(
        enableKiwi = LiveRuntimeConfig.enableKiwi,
        rsname = LiveRuntimeConfig.kiwiRsName
    )

    /**
     * Base WHEP settings, copied with Kiwi off for non-Kiwi playback in playWhep.
     */
    private var whepConfig = WhepConfig(
        verboseSdpLog = LiveRuntimeConfig.logEnabled,
        enableKiwi = LiveRuntimeConfig.enableKiwi,
        rsname = LiveRuntimeConfig.kiwiRsName
    )

    // RTMP
    private var rtmpPlayer: RtmpPlayer? = null
    private var rtmpSurfaceView: SurfaceView? = null
    /**
     * True only while the current view's surface exists; playRtmp parks the URL in pendingRtmpUrl
     * while this is false.
     */
    private var rtmpSurfaceReady = false
    /**
     * A play request that arrived before the surface existed, together with its Kiwi choice;
     * surfaceCreated replays it and stopInternal drops it.
     */
    private var pendingRtmpUrl: String? = null
    private var pendingRtmpUseKiwi: Boolean? = null
    private var rtmpVideoSize: VideoSize? = null
    /**
     * Drives the RTMP player from the surface lifecycle: creation builds the player if needed,
     * binds the surface and starts any parked URL.
     */
    private val rtmpSurfaceCallback = object : SurfaceHolder.Callback {
        override fun surfaceCreated(holder: SurfaceHolder) {
            rtmpSurfaceReady = true
            ensureRtmpPlayer()
            rtmpPlayer?.setSurface(holder.surface)
            val pending = pendingRtmpUrl
            if (pending != null) {
                val pendingKiwi = pendingRtmpUseKiwi
                // The pending fields are cleared before preparing, so a later recreation of the
                // same surface does not replay the request.
                pendingRtmpUrl = null
                pendingRtmpUseKiwi = null
                rtmpPlayer?.prepareAsync(pending, enableKiwiOverride = pendingKiwi)
            }
        }

        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

        // Only the surface is detached; the player is not stopped here, so the next surfaceCreated
        // binds the new surface to the same player.
        override fun surfaceDestroyed(holder: SurfaceHolder) {
            rtmpSurfaceReady = false
            rtmpPlayer?.setSurface(null)
        }
    }

    // WHEP
    private var eglBase: EglBase? = null
    private var whepRenderer: SurfaceViewRenderer? = null
    /**
     * Guards against initialising a renderer twice and against releasing one that was never
     * initialised.
     */
    private var whepRendererInitialized = false
    private var whepClient: WhepClient? = null

    /**
     * Kept so each new WhepClient made in playWhep gets the current listener.
     */
    private var statsListener: ((RtcStatsCollector.RtcStatsSnapshot) -> Unit)? = null

    /**
     * The view type comes from liveMode at call time: an AspectRatioSurfaceView for RTMP or a
     * SurfaceViewRenderer for RTC. It replaces every child of the container. In a FrameLayout the
     * aspect view fills the container and the renderer wraps its content, both centered; any other
     * container gets match-parent.
     */
    fun attachRenderView(container: ViewGroup): View {
        val context = container.context
        val renderView = createRenderView(context, liveMode)
        container.removeAllViews()
        val layoutParams = when {
            renderView is AspectRatioSurfaceView && container is FrameLayout -> {
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    Gravity.CENTER
                )
            }
            renderView is SurfaceViewRenderer && container is FrameLayout -> {
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER
                )
            }
            else -> {
                ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            }
        }
        container.addView(renderView, layoutParams)
        setRenderView(renderView)
        return renderView
    }

    /**
     * SurfaceViewRenderer is a SurfaceView subclass, so it must be matched first. The chosen
     * branch also overwrites liveMode, which changes the scheme of the next stream-id URL built by
     * prepareToPlay. Any other view type throws IllegalArgumentException.
     */
    fun setRenderView(view: View) {
        Log.d(TAG, "setRenderView view=${view.javaClass.simpleName}")
        when (view) {
            is SurfaceViewRenderer -> {
                liveMode = SellyLiveMode.RTC
                switchToWhepView(view)
            }
            is SurfaceView -> {
                liveMode = SellyLiveMode.RTMP
                switchToRtmpView(view)
            }
            else -> {
                throw IllegalArgumentException("Unsupported render view: ${view.javaClass.simpleName}")
            }
        }
    }

    /**
     * Returns the view bound to the current protocol, or null before any view is set.
     */
    fun getRenderView(): View? {
        return when (protocol) {
            PlaybackProtocol.WHEP -> whepRenderer
            PlaybackProtocol.RTMP -> rtmpSurfaceView
            null -> null
        }
    }

    /**
     * Applies to the live WHEP client now and to every client built later; RTMP playback never
     * uses it.
     */
    fun setStatsListener(listener: ((RtcStatsCollector.RtcStatsSnapshot) -> Unit)?) {
        statsListener = listener
        whepClient?.setStatsListener(listener)
    }

    /**
     * On WHEP, muting disables the audio track; the flag is stored so players and clients created
     * later start with the same setting.
     */
    fun setMuted(muted: Boolean) {
        isMuted = muted
        rtmpPlayer?.setMuted(muted)
        whepClient?.setAudioEnabled(!muted)
    }

    /**
     * For stream-id sources this can throw, with IllegalStateException for a blank vhost or app
     * and IllegalArgumentException for a blank stream id.
     */
    fun prepareToPlay() {
        resetFirstFrameNotification()
        val prepared = buildPreparedUrl()
        preparedUrl = prepared.url
        preparedUseKiwi = prepared.useKiwi
        preparedForceExactUrl = prepared.forceExactUrl
    }

    private var preparedForceExactUrl: Boolean = false

    /**
     * A resumable pause continues without reconnecting. Example: a paused WHEP session with a live
     * client re-enables its tracks, while a paused RTMP player that is not prepared falls through
     * and replays the cached URL from the start.
     */
    fun play() {
        if (currentState == SellyPlayerState.Paused && resumeIfPaused()) {
            return
        }
        if (preparedUrl == null) {
            prepareToPlay()
        }
        val url = preparedUrl ?: return
        resetFirstFrameNotification()
        playInternal(url, preparedUseKiwi, preparedForceExactUrl)
    }

    /**
     * The RTMP state arrives later through the player's listener; WHEP reports Paused at once and
     * keeps its connection, only disabling the tracks.
     */
    fun pause() {
        when (protocol) {
            PlaybackProtocol.RTMP -> rtmpPlayer?.pause()
            PlaybackProtocol.WHEP -> {
                whepClient?.setVideoEnabled(false)
                whepClient?.setAudioEnabled(false)
                updateState(SellyPlayerState.Paused, "paused")
            }
            null -> updateState(SellyPlayerState.Paused, "paused")
        }
    }

    fun stop() {
        stopInternal(emitState = true)
    }

    /**
     * Seeking is supported only on RTMP; it returns false under WHEP, with no protocol or with no
     * player.
     */
    fun seekBy(deltaMs: Long): Boolean {
        return when (protocol) {
            PlaybackProtocol.RTMP -> rtmpPlayer?.seekBy(deltaMs) ?: false
            PlaybackProtocol.WHEP,
            null -> false
        }
    }

    fun isPlaying(): Boolean = currentState == SellyPlayerState.Playing

    /**
     * Returns true when the pause was undone in place. For RTMP the Playing state comes from the
     * player's own listener rather than from here.
     */
    private fun resumeIfPaused(): Boolean {
        return when (protocol) {
            PlaybackProtocol.RTMP -> {
                val ready = rtmpPlayer?.isPrepared() ?: false
                if (ready) {
                    rtmpPlayer?.start()
                    true
                } else {
                    false
                }
            }
            PlaybackProtocol.WHEP -> {
                val client = whepClient ?: return false
                client.setVideoEnabled(true)
                client.setAudioEnabled(!isMuted)
                updateState(SellyPlayerState.Playing, "resume")
                true
            }
            null -> false
        }
    }

    /**
     * Both backends are stopped with exceptions swallowed. The WHEP client is dropped, but the
     * RTMP player is kept for reuse. Any active reconnect is ended with reconnectDetail as its
     * reason. Switching views and release pass emitState false, so the delegate sees no Stopped
     * there.
     */
    private fun stopInternal(emitState: Boolean, reconnectDetail: String? = "stopped") {
        pendingRtmpUrl = null
        pendingRtmpUseKiwi = null
        runCatching { rtmpPlayer?.stop() }
        runCatching { whepClient?.stop() }
        whepClient = null
        updateReconnectState(false, reconnectDetail)
        if (emitState && currentState != SellyPlayerState.Stopped) {
            updateState(SellyPlayerState.Stopped, null)
        }
    }

    /**
     * Order matters: playback stops first, then the surface callback is unhooked so surfaceCreated
     * cannot recreate the player. The renderer is released before the EGL base it was initialised
     * with. Cancelling the scope last means coroutine-based work such as delegate posts no longer
     * runs.
     */
    fun release() {
        stopInternal(emitState = false)
        rtmpSurfaceView?.holder?.removeCallback(rtmpSurfaceCallback)
        rtmpSurfaceView = null
        runCatching { rtmpPlayer?.destroy() }
        rtmpPlayer = null
        releaseWhepRenderer()
        runCatching { eglBase?.release() }
        eglBase = null
        scope.cancel()
    }

    private fun switchToRtmpView(view: SurfaceView) {
        // Rebinding the same view under RTMP does nothing, so playback is not interrupted.
        if (protocol == PlaybackProtocol.RTMP && rtmpSurfaceView === view) return
        Log.d(TAG, "switchToRtmpView")
        stopInternal(emitState = false)
        // The old renderer is released and the flag reset, so a renderer attached later is
        // initialised again.
        releaseWhepRenderer()
        protocol = PlaybackProtocol.RTMP
        // The old view's callback is removed so its surface events stop driving the player.
        rtmpSurfaceView?.holder?.removeCallback(rtmpSurfaceCallback)
        rtmpSurfaceView = view
        // A view already on screen has its surface; otherwise this stays false until
        // surfaceCreated reports the new view's surface.
        rtmpSurfaceReady = view.holder.surface?.isValid == true
        view.holder.addCallback(rtmpSurfaceCallback)
        // Reapplies the last known video size, so a replacement view gets the right aspect ratio
        // before the next size report.
        applyRtmpVideoSize()
    }

    /**
     * Unbinds the RTMP view and its parked request but keeps the RTMP player object; only release
     * destroys it.
     */
    private fun switchToWhepView(renderer: SurfaceViewRenderer) {
        if (protocol == PlaybackProtocol.WHEP && whepRenderer === renderer) return
        Log.d(TAG, "switchToWhepView")
        stopInternal(emitState = false)
        rtmpSurfaceView?.holder?.removeCallback(rtmpSurfaceCallback)
        rtmpSurfaceView = null
        rtmpSurfaceReady = false
        pendingRtmpUrl = null
        pendingRtmpUseKiwi = null
        protocol = PlaybackProtocol.WHEP
        // The old renderer is released, and the new one is initialised below.
        releaseWhepRenderer()
        whepRenderer = renderer
        // The renderer is initialised at bind time, so it is ready before playWhep creates a
        // client.
        ensureWhepRendererInitialized()
    }

    /** The renderer is released only if it was initialised; either way it is dropped. */
    private fun releaseWhepRenderer() {
        if (whepRendererInitialized) {
            runCatching { whepRenderer?.release() }
        }
        whepRendererInitialized = false
        whepRenderer = null
    }

    /**
     * Creates at most one player, lazily, from either surfaceCreated or playRtmp. The current mute
     * flag is applied at creation, and each listener routes back into this class.
     */
    private fun ensureRtmpPlayer() {
        if (rtmpPlayer != null) return
        rtmpPlayer = RtmpPlayer(appContext, playerConfig).apply {
            setMuted(isMuted)
            setSCPlayerStateListener(object : SCPlayerStateListener {
                override fun onStateChanged(state: SCPlayerState, detail: String?) {
                    handleStateChange(state, detail)
                }
            })
            setOnFirstFrameRenderedListener {
                notifyFirstFrameRendered()
            }
            setOnFirstAudioFrameRenderedListener {
                notifyFirstAudioFrameRendered()
            }
            // Latency callbacks are posted to the main thread through the player scope.
            setOnLatencyChasingUpdateListener { update: SellyLatencyChasingUpdate ->
                scope.launch(Dispatchers.Main) {
                    delegate?.onLatencyChasingUpdate(update)
                }
            }
            setOnLatencyChasingReloadRequiredListener { latencyMs: Long ->
                scope.launch(Dispatchers.Main) {
                    delegate?.onLatencyChasingReloadRequired(latencyMs)
                }
            }
            setOnVideoSizeChangedListener { width: Int, height: Int, sarNum: Int, sarDen: Int ->
                onRtmpVideoSizeChanged(width, height, sarNum, sarDen)
            }
        }
    }

    /**
     * Sizes with a non-positive width or height are ignored. A valid one is remembered so a later
     * view switch can reapply it.
     */
    private fun onRtmpVideoSizeChanged(width: Int, height: Int, sarNum: Int, sarDen: Int) {
        if (width <= 0 || height <= 0) return
        rtmpVideoSize = VideoSize(width, height, sarNum, sarDen)
        applyRtmpVideoSize()
    }

    /**
     * Only an AspectRatioSurfaceView is resized; a plain SurfaceView passed to setRenderView keeps
     * its own layout.
     */
    private fun applyRtmpVideoSize() {
        val size = rtmpVideoSize ?: return
        val view = rtmpSurfaceView as? AspectRatioSurfaceView ?: return
        view.setVideoSize(size.width, size.height, size.sarNum, size.sarDen)
    }

    /**
     * The EglBase is created lazily and shared with the WHEP client. A failed init is logged, not
     * thrown, and the initialised flag is still set.
     */
    private fun ensureWhepRendererInitialized() {
        if (whepRendererInitialized) return
        val renderer = whepRenderer ?: return
        if (eglBase == null) {
            eglBase = EglBase.create()
        }
        runCatching {
            renderer.init(eglBase!!.eglBaseContext, null)
        }.onFailure { error ->
            Log.w(TAG, "SurfaceViewRenderer init failed: ${error.message}")
        }
        // The first scaling type applies when video and view orientation match (fill and crop);
        // the second applies when they differ (fit with bars).
        renderer.setEnableHardwareScaler(true)
        renderer.setScalingType(
            RendererCommon.ScalingType.SCALE_ASPECT_FILL,
            RendererCommon.ScalingType.SCALE_ASPECT_FIT
        )
        whepRendererInitialized = true
    }

    /**
     * Throws if no RTMP view is bound. Without a surface, the URL is parked and a later call
     * overwrites it; surfaceCreated then starts it.
     */
    private fun playRtmp(url: String, useKiwi: Boolean) {
        // Query parameters may carry the auth token, so they stay out of the log.
        Log.d(TAG, "playRtmp url=${url.substringBefore('?')} useKiwi=$useKiwi")
        ensureRtmpPlayer()
        val view = rtmpSurfaceView
            ?: throw IllegalStateException("RTMP requires SurfaceView. Call setRenderView(...) first.")
        if (!rtmpSurfaceReady) {
            pendingRtmpUrl = url
            pendingRtmpUseKiwi = useKiwi
            return
        }
        rtmpPlayer?.setSurface(view.holder.surface)
        rtmpPlayer?.prepareAsync(url, enableKiwiOverride = useKiwi)
    }

    /**
     * Each call stops the old client and builds a new one on the shared scope and EGL context, so
     * calling play again restarts the session.
     */
    private fun playWhep(url: String, useKiwi: Boolean, forceExactUrl: Boolean) {
        Log.d(TAG, "playWhep url=${url.substringBefore('?')} useKiwi=$useKiwi forceExactUrl=$forceExactUrl")
        val renderer = whepRenderer
            ?: throw IllegalStateException("WHEP requires SurfaceViewRenderer. Call setRenderView(...) first.")
        ensureWhepRendererInitialized()
        if (eglBase == null) {
            eglBase = EglBase.create()
        }
        runCatching { whepClient?.stop() }
        whepClient = WhepClient(
            context = appContext,
            coroutineScope = scope,
            surfaceViewRenderer = renderer,
            sharedEglContext = eglBase!!.eglBaseContext
        ).apply {
            setSCPlayerStateListener(object : SCPlayerStateListener {
                override fun onStateChanged(state: SCPlayerState, detail: String?) {
                    handleStateChange(state, detail)
                }
            })
            setStatsListener(statsListener)
            setAudioEnabled(!isMuted)
            setOnFirstFrameRenderedListener {
                this@SellyLiveVideoPlayer.notifyFirstFrameRendered()
            }
            setOnFirstAudioFrameRenderedListener {
                notifyFirstAudioFrameRendered()
            }
        }
        // Example: a stream-id source with Kiwi enabled in the config uses whepConfig unchanged,
        // including its own forceExactUrl. A direct URL has useKiwi false, so the copy turns Kiwi
        // off and sets forceExactUrl to true.
        val resolvedConfig = if (useKiwi) whepConfig else whepConfig.copy(enableKiwi = false, forceExactUrl = forceExactUrl)
        whepClient?.play(url, resolvedConfig)
    }

    /**
     * Dispatch follows protocol, set by the render view, not liveMode; with no view bound it
     * throws.
     */
    private fun playInternal(url: String, useKiwi: Boolean, forceExactUrl: Boolean) {
        Log.d(TAG, "playInternal protocol=$protocol url=${url.substringBefore('?')} useKiwi=$useKiwi forceExactUrl=$forceExactUrl")
        when (protocol) {
            PlaybackProtocol.RTMP -> playRtmp(url, useKiwi)
            PlaybackProtocol.WHEP -> playWhep(url, useKiwi, forceExactUrl)
            null -> throw IllegalStateException("Call setRenderView(...) before play")
        }
    }

    private fun buildPreparedUrl(): PreparedUrl {
        return when (val currentSource = source) {
            is Source.Url -> PreparedUrl(currentSource.url, useKiwi = false, forceExactUrl = true)
            is Source.StreamId -> {
                val config = AlleRixManager.config
                val vhostValue = currentSource.vhost?.trim().orEmpty()
                val resolvedVhost = vhostValue.ifBlank { config.vhost }
                check(resolvedVhost.isNotBlank()) { "vhost is blank" }
                val appValue = currentSource.appName?.trim().orEmpty()
                val resolvedApp = appValue.ifBlank { config.appName.ifBlank { config.appId } }
                check(resolvedApp.isNotBlank()) { "appName is blank" }
                val streamId = currentSource.streamId.trim()
                require(streamId.isNotBlank()) { "streamId is blank" }
                val isHttp = liveMode == SellyLiveMode.RTC
                val scheme = if (isHttp) "http" else "rtmp"
                val baseUrl = "$scheme://$resolvedVhost/$resolvedApp/$streamId"
                val tokenValue = token?.takeIf { it.isNotBlank() }
                val queryParams = buildMap {
                    if (tokenValue != null) put("token", tokenValue)
                    // resolvedVhost has already passed the blank check, so the vhost param is
                    // always added.
                    if (resolvedVhost.isNotBlank()) put("vhost", resolvedVhost)
                }
                val streamUrl = UrlParamAppender.appendParams(baseUrl, queryParams)
                PreparedUrl(streamUrl, useKiwi = config.enableKiwi, forceExactUrl = false)
            }
        }
    }

    /**
     * A Connecting state whose detail mentions a reconnect becomes Reconnecting, and repeats are
     * not re-sent. While retrying, Playing, Failed and StoppedOrEnded end the reconnect and are
     * then forwarded. A plain Connecting or Idle is swallowed, and Paused passes through.
     */
    private fun handleStateChange(state: SCPlayerState, detail: String?) {
        if (state == SCPlayerState.SCPlayerStateConnecting && isReconnectDetail(detail)) {
            updateReconnectState(true, detail)
            if (currentState != SellyPlayerState.Reconnecting) {
                updateState(SellyPlayerState.Reconnecting, detail)
            }
            return
        }
        if (isReconnecting) {
            when (state) {
                SCPlayerState.SCPlayerStatePlaying,
                SCPlayerState.SCPlayerStateFailed,
                SCPlayerState.SCPlayerStateStoppedOrEnded -> updateReconnectState(false, detail)
                SCPlayerState.SCPlayerStateConnecting -> {
                    // Ignore non-reconnect connecting while retrying.
                    return
                }
                SCPlayerState.SCPlayerStateIdle -> {
                    return
                }
                else -> {}
            }
        }
        val mapped = when (state) {
            SCPlayerState.SCPlayerStateIdle -> SellyPlayerState.Idle
            SCPlayerState.SCPlayerStateConnecting -> SellyPlayerState.Connecting
            SCPlayerState.SCPlayerStatePlaying -> SellyPlayerState.Playing
            SCPlayerState.SCPlayerStateFailed -> SellyPlayerState.Failed
            SCPlayerState.SCPlayerStateStoppedOrEnded -> SellyPlayerState.Stopped
            SCPlayerState.SCPlayerStatePaused -> SellyPlayerState.Paused
        }
        updateState(mapped, detail)
    }

    /**
     * Every call notifies the delegate, even when the state repeats; Failed also raises onError,
     * using detail or a default message.
     */
    private fun updateState(state: SellyPlayerState, detail: String?) {
        currentState = state
        delegate?.playbackStateChanged(state)
        if (state == SellyPlayerState.Failed) {
            delegate?.onError(SellyLiveError("player_failed", detail ?: "playback failed"))
        }
    }

    /**
     * Only real transitions reach the delegate, so repeated reconnect reports cause a single
     * callback.
     */
    private fun updateReconnectState(active: Boolean, detail: String?) {
        if (isReconnecting == active) return
        isReconnecting = active
        delegate?.onReconnectStateChanged(active, detail)
    }

    /**
     * The match is a case-insensitive substring test on "reconnect" or "ice restart"; a null
     * detail never counts.
     */
    private fun isReconnectDetail(detail: String?): Boolean {
        if (detail == null) return false
        return detail.contains("reconnect", ignoreCase = true) ||
            detail.contains("ice restart", ignoreCase = true)
    }

    private fun resetFirstFrameNotification() {
        firstFrameNotified = false
        firstAudioFrameNotified = false
    }

    /**
     * Only the first report after a reset gets through; the delegate call is posted to the main
     * thread.
     */
    private fun notifyFirstFrameRendered() {
        if (firstFrameNotified) return
        firstFrameNotified = true
        scope.launch(Dispatchers.Main) {
            delegate?.onFirstVideoFrameRendered()
        }
    }

    private fun notifyFirstAudioFrameRendered() {
        if (firstAudioFrameNotified) return
        firstAudioFrameNotified = true
        scope.launch(Dispatchers.Main) {
            delegate?.onFirstAudioFrameRendered()
        }
    }

    private fun createRenderView(context: Context, liveMode: SellyLiveMode): View {
        return when (liveMode) {
            SellyLiveMode.RTMP -> AspectRatioSurfaceView(context)
            SellyLiveMode.RTC -> SurfaceViewRenderer(context)
        }
    }

    /**
     * The last reported RTMP frame size and its sample aspect ratio, as passed to
     * AspectRatioSurfaceView.setVideoSize.
     */
    private data class VideoSize(
        val width: Int,
        val height: Int,
        val sarNum: Int,
        val sarDen: Int
    )
}
