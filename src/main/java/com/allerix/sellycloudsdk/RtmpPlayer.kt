/*
 * Wraps an IjkMediaPlayer that plays one live URL at a time, and turns its info, error and
 * completion callbacks into SCPlayerState changes plus one-shot first-frame, latency-chasing and
 * reload notifications. prepareAsync may first rewrite an RTMP URL through KiwiManager inside the
 * main-thread playerScope. startPrepare then releases any previous player and builds a new one
 * with the stored surface, mute state and PlayerConfig options before starting asynchronous
 * preparation. Errors feed performReconnect, which waits retryDelayMs in playerScope and calls
 * startPrepare again with currentUrl until maxRetryCount is reached. The flags isPlaying,
 * isPrepared and isReconnecting, along with retryCount, are shared between the public controls and
 * these callbacks, and release() resets most of them. destroy() must be the last call, since it
 * cancels playerScope and ends the native profile begun in init.
 */
package com.allerix.sellycloudsdk

import android.content.Context
import android.util.Log
import android.view.Surface
import java.net.URI
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import tv.danmaku.ijk.media.player.IMediaPlayer
import tv.danmaku.ijk.media.player.IjkMediaPlayer

/**
 * RTMP播放器类，封装IjkMediaPlayer功能
 */
class RtmpPlayer(
    private val context: Context,
    private val playerConfig: PlayerConfig = PlayerConfig.forRtmpLive()
) {
    /**
     * Replaced by a new instance on every startPrepare and set to null by release(), so each
     * prepare or retry gets a fresh native player.
     */
    private var mediaPlayer: IjkMediaPlayer? = null
    /**
     * Only markPlaying sets this to true, when the first video frame renders or info code 10006
     * arrives; start() does nothing until then.
     */
    private var isPrepared = false
    private var isPlaying = false
    private var surface: Surface? = null
    private var currentUrl = ""
    /**
     * Counts scheduled retries. It is reset to 0 by prepareAsync, by reconnect(), and when info
     * code 10006 arrives, so a stream that reached that point gets the full retry budget again
     * after a later failure.
     */
    private var retryCount = 0
    /**
     * True from performReconnect until the release() inside the retried startPrepare clears it,
     * which is what lets an error from the new player schedule the next retry.
     */
    private var isReconnecting = false
    private var reconnectJob: Job? = null
    private val playerScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private var shouldAutoStart = false
    private var scPlayerStateListener: SCPlayerStateListener? = null
    private var onFirstFrameRenderedListener: (() -> Unit)? = null
    private var hasFirstFrameRendered: Boolean = false
    private var onFirstAudioFrameRenderedListener: (() -> Unit)? = null
    private var hasFirstAudioFrameRendered: Boolean = false
    private var onLatencyChasingUpdateListener: ((SellyLatencyChasingUpdate) -> Unit)? = null
    private var onLatencyChasingReloadRequiredListener: ((Long) -> Unit)? = null
    /**
     * Guards the reload-required callback so it fires at most once per startPrepare; startPrepare
     * resets it.
     */
    private var latencyChasingReloadNotified: Boolean = false
    
    companion object {
        private const val TAG = "RtmpPlayer"
        /**
         * Info codes that onInfo handles for latency chasing. Their extra argument is read as the
         * latency in milliseconds.
         */
        private const val MEDIA_INFO_CHASING_START = 10110
        private const val MEDIA_INFO_CHASING_END = 10111
        private const val MEDIA_INFO_CHASING_RELOAD_REQUIRED = 10112
    }
    
    init {
        // 在构造函数中启动分析，标记 SDK 的生命周期
        currentUrl = ""

        // Loads the native libraries and begins the profile that destroy() ends with
        // native_profileEnd.
        IjkMediaPlayer.loadLibrariesOnce(null)
        IjkMediaPlayer.native_profileBegin("libijkplayer.so")

        dispatchState(SCPlayerState.SCPlayerStateIdle)
        Log.d(TAG, "RtmpPlayer initialized")
    }

    /**
     * Listener exceptions are caught and logged here, so a failing listener cannot escape into the
     * player callbacks or into the public method that triggered the state change.
     */
    private fun dispatchState(state: SCPlayerState, detail: String? = null) {
        try {
            scPlayerStateListener?.onStateChanged(state, detail)
        } catch (e: Exception) {
            Log.w(TAG, "dispatch player state error: ${e.message}")
        }
    }

    /**
     * Fires at most once per prepare; startPrepare and release() clear hasFirstFrameRendered so
     * the next player can report again.
     */
    private fun notifyFirstFrameRendered() {
        if (hasFirstFrameRendered) return
        hasFirstFrameRendered = true
        try {
            onFirstFrameRenderedListener?.invoke()
        } catch (e: Exception) {
            Log.w(TAG, "dispatch first frame error: ${e.message}")
        }
    }

    private fun notifyFirstAudioFrameRendered() {
        if (hasFirstAudioFrameRendered) return
        hasFirstAudioFrameRendered = true
        try {
            onFirstAudioFrameRenderedListener?.invoke()
        } catch (e: Exception) {
            Log.w(TAG, "dispatch first audio frame error: ${e.message}")
        }
    }

    /**
     * Each probe of the player is wrapped in runCatching, so a failed query reports false or -1
     * instead of aborting the update. The listener call itself is not wrapped, unlike
     * dispatchState.
     */
    private fun notifyLatencyChasingUpdate(player: IjkMediaPlayer?, latencyMs: Long) {
        val speed = resolveChasingSpeed(player, latencyMs)
        val tier = deriveChasingTier(latencyMs)
        val isBuffering = runCatching { player?.isBuffering }.getOrNull() ?: false
        val isFirstFrameRendered = runCatching { player?.hasFirstFrameRendered() }.getOrNull() ?: false
        val videoCachedMs = runCatching { player?.videoCachedDuration }.getOrNull() ?: -1L
        val audioCachedMs = runCatching { player?.audioCachedDuration }.getOrNull() ?: -1L
        onLatencyChasingUpdateListener?.invoke(
            SellyLatencyChasingUpdate(
                speed = speed,
                tier = tier,
                latencyMs = latencyMs,
                isBuffering = isBuffering,
                isFirstFrameRendered = isFirstFrameRendered,
                videoCachedMs = videoCachedMs,
                audioCachedMs = audioCachedMs
            )
        )
    }

    /**
     * Prefers the speed the player reports, but overrides a reported speed at or below 1.0 when
     * the latency thresholds call for speeding up. With latencyMs 4500 the derived speed is 1.4: a
     * reported 1.0 gives 1.4, a reported 1.2 gives 1.2, and a failed query gives 1.4.
     */
    private fun resolveChasingSpeed(player: IjkMediaPlayer?, latencyMs: Long): Float {
        val derived = deriveChasingSpeed(latencyMs)
        val reported = runCatching { player?.getSpeed(1.0f) }.getOrNull()
        return when {
            reported == null -> derived
            reported <= 1.0f && derived > 1.0f -> derived
            else -> reported
        }
    }

    /**
     * Tiers of 2000, 4000 and 7000 ms map to 1.2, 1.4 and 1.6. Anything below 2000 ms, negative
     * values included, gives 1.0.
     */
    private fun deriveChasingSpeed(latencyMs: Long): Float {
        return when {
            latencyMs >= 7000L -> 1.6f
            latencyMs >= 4000L -> 1.4f
            latencyMs >= 2000L -> 1.2f
            else -> 1.0f
        }
    }

    /**
     * Uses the same thresholds as deriveChasingSpeed, so tier 0 to 3 always matches speed 1.0 to
     * 1.6 for the same latency.
     */
    private fun deriveChasingTier(latencyMs: Long): Int {
        return when {
            latencyMs >= 7000L -> 3
            latencyMs >= 4000L -> 2
            latencyMs >= 2000L -> 1
            else -> 0
        }
    }

    /**
     * 快进/快退 deltaMs 毫秒（支持负数快退）。
     */
    fun seekBy(deltaMs: Long): Boolean {
        val mp = mediaPlayer ?: return false
        return try {
            val cur = mp.currentPosition
            // The target is clamped only at zero, so from position 3000 a delta of -5000 seeks to
            // 0. Large positive deltas are passed through unchanged.
            val target = (cur + deltaMs).coerceAtLeast(0)
            mp.seekTo(target)
            true
        } catch (e: Exception) {
            Log.w(TAG, "seekBy failed: ${e.message}")
            false
        }
    }
    
    /**
     * 设置播放器状态监听器
     */
    fun setSCPlayerStateListener(listener: SCPlayerStateListener?) {
        scPlayerStateListener = listener
    }

    fun setOnFirstFrameRenderedListener(listener: (() -> Unit)?) {
        onFirstFrameRenderedListener = listener
    }

    fun setOnFirstAudioFrameRenderedListener(listener: (() -> Unit)?) {
        onFirstAudioFrameRenderedListener = listener
    }

    fun setOnLatencyChasingUpdateListener(listener: ((SellyLatencyChasingUpdate) -> Unit)?) {
        onLatencyChasingUpdateListener = listener
    }

    fun setOnLatencyChasingReloadRequiredListener(listener: ((Long) -> Unit)?) {
        onLatencyChasingReloadRequiredListener = listener
    }

    /**
     * 设置视频输出Surface
     */
    fun setSurface(surface: Surface?) {
        // Kept so that startPrepare can attach it to every new player built later, including
        // retries.
        this.surface = surface
        mediaPlayer?.setSurface(surface)
        Log.d(TAG, "Surface set: ${surface != null}")
    }

    private var isMuted: Boolean = false
    /**
     * 设置静音（对两个声道同时设置音量）
     */
    fun setMuted(muted: Boolean) {
        // Remembered so that startPrepare applies the same volume to each new player it creates.
        isMuted = muted
        try {
            mediaPlayer?.setVolume(if (muted) 0f else 1f, if (muted) 0f else 1f)
        } catch (e: Exception) {
            Log.w(TAG, "setMuted failed: ${e.message}")
        }
    }

    private var onVideoSizeChangedListener: ((width: Int, height: Int, sarNum: Int, sarDen: Int) -> Unit)? = null

    /**
     * 播放器视频尺寸变化监听
     */
    fun setOnVideoSizeChangedListener(listener: ((width: Int, height: Int, sarNum: Int, sarDen: Int) -> Unit)?) {
        // Stored in the field as well, because startPrepare registers a forwarding lambda on each
        // new player that reads this field when a size change arrives.
        onVideoSizeChangedListener = listener
        // 同时注册到内部 mediaPlayer（如果已存在）
        mediaPlayer?.setOnVideoSizeChangedListener { _, width, height, sarNum, sarDen ->
            onVideoSizeChangedListener?.invoke(width, height, sarNum, sarDen)
        }
    }
    
    /**
     * 异步准备URL播放
     * 根据 enableKiwiOverride 参数或配置判断是否使用 Kiwi 播放
     */
    fun prepareAsync(url: String, enableKiwiOverride: Boolean? = null) {
        Log.i(TAG, "prepareAsync called with url: $url")
        // Set before any rewrite, so a Kiwi conversion that fails or throws still leaves the
        // original URL for retries.
        currentUrl = url
        retryCount = 0

        // 根据参数化配置决定是否启用 Kiwi（优先使用 overrides）。
        val enableKiwi = enableKiwiOverride ?: playerConfig.enableKiwi
        if (enableKiwi && playerConfig.rsname.isNotEmpty()) {
            Log.d(TAG, "🎥 启用 Kiwi 播放模式，rs: ${playerConfig.rsname}")
                        
            // In this branch the prepare runs later on the main dispatcher, so prepareAsync
            // returns before startPrepare has been called. The launch never runs once destroy()
            // has cancelled playerScope.
            playerScope.launch {
                // 未初始化：直接使用原始 URL
                if (!KiwiManager.isInitialized()) {
                    startPrepare(url)
                    return@launch
                }
                try {
                    // 将 rs 名称转换为 RTMP 流地址（直传 app/stream）
                    val streamIP = KiwiManager.convertRsToStreamUrl(
                        playerConfig.rsname,
                        KiwiManager.StreamMode.RTMP
                    )
                    
                    val finalUrl = if (streamIP != null) {
                        val app = extractAppFromRtmp(url)
                        val stream = extractStreamFromRtmp(url)
                        val query = runCatching { URI(url).rawQuery }.getOrNull() ?: ""
                        val queryPart = if (query.isNotBlank()) "?$query" else ""
                        "rtmp://$streamIP/${listOfNotNull(app, stream).joinToString("/")}$queryPart"
                    } else {
                        Log.w(TAG, "⚠️ Kiwi 转换失败，使用原始URL: $url")
                        url
                    }
                    
                    Log.d(TAG, "🎬 最终播放地址: $finalUrl")
                    // Retries reuse currentUrl, so they keep the rewritten address rather than
                    // converting again.
                    currentUrl = finalUrl
                    startPrepare(finalUrl)
                } catch (e: Exception) {
                    Log.e(TAG, "❌ Kiwi 转换异常，使用原始URL", e)
                    startPrepare(url)
                }
            }
        } else {
            Log.d(TAG, "🎬 直接播放模式: $url")
            startPrepare(url)
        }
    }
    
    /**
     * 内部准备播放方法
     */
    private fun startPrepare(url: String) {
        // These once-per-prepare flags are reset before the new player exists, so callbacks from
        // this player can fire them again.
        hasFirstFrameRendered = false
        hasFirstAudioFrameRendered = false
        latencyChasingReloadNotified = false
        try {
            // 清理旧实例
            release()

            // Idle is dispatched on every prepare, including each automatic retry, before
            // Connecting follows.
            dispatchState(SCPlayerState.SCPlayerStateIdle, "initializing player")

            // 创建新实例
            val player = IjkMediaPlayer()
            // Stored at once, so a player whose setup throws is still released by the next
            // release().
            mediaPlayer = player
            surface?.let { player.setSurface(it) }
            // 恢复静音状态（若用户此前调用过 setMuted）
            try {
                player.setVolume(if (isMuted) 0f else 1f, if (isMuted) 0f else 1f)
            } catch (e: Exception) {
            }

            // 统一：通过 PlayerConfig 应用播放器选项
            Log.d(TAG, "🔧 应用播放器配置...")
            // Options are applied after the surface and volume are set, and before setDataSource
            // and prepareAsync.
            playerConfig.applyTo(player)

            player.setOnInfoListener { mp, what, extra ->
                Log.d(TAG, "onInfo: what=$what, extra=$extra")
                // Computed for every info code, but only the chasing cases use it.
                val latencyMs = extra.toLong()
                when (what) {
                    MEDIA_INFO_CHASING_START -> {
                        Log.i(TAG, "onInfo: Chasing start. latencyMs=$latencyMs")
                        notifyLatencyChasingUpdate(mp as? IjkMediaPlayer, latencyMs)
                    }
                    MEDIA_INFO_CHASING_END -> {
                        Log.i(TAG, "onInfo: Chasing end. latencyMs=$latencyMs")
                        notifyLatencyChasingUpdate(mp as? IjkMediaPlayer, latencyMs)
                    }
                    MEDIA_INFO_CHASING_RELOAD_REQUIRED -> {
                        Log.w(TAG, "onInfo: Chasing reload required. latencyMs=$latencyMs")
                        // 每次准备播放只通知一次
                        if (!latencyChasingReloadNotified) {
                            latencyChasingReloadNotified = true
                            onLatencyChasingReloadRequiredListener?.invoke(latencyMs)
                        }
                    }
                    IMediaPlayer.MEDIA_INFO_BUFFERING_START -> {
                        Log.d(TAG, "onInfo: Buffering start...")
                    }
                    IMediaPlayer.MEDIA_INFO_BUFFERING_END -> {
                        Log.d(TAG, "onInfo: Buffering end.")
                    }
                    IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START -> {
                        Log.i(TAG, "onInfo: First video frame rendered.")
                        notifyFirstFrameRendered()
                        // Both this branch and the 10006 branch go through markPlaying, so
                        // whichever arrives first dispatches Playing and the other only keeps
                        // isPrepared set.
                        markPlaying("first frame rendered")
                    }
                    IMediaPlayer.MEDIA_INFO_AUDIO_RENDERING_START ->{
                        Log.i(TAG, "onInfo: First audio frame rendered.")
                        notifyFirstAudioFrameRendered()
                    }
                    // This code is only logged and changes no state.
                    10003 -> {
                        Log.i(TAG, "onInfo: First audio frame decoded.")
                    }
                    10006 -> {
                        markPlaying("stream found")
                        retryCount = 0
                    }
                    // 其他用于调试的信息，不作为状态
                }
                true
            }

            // 设置错误监听器
            player.setOnErrorListener { mp, what, extra ->
                val errorMsg = "RtmpPlayer Player error: what=$what, extra=$extra"
                Log.e(TAG, "❌ $errorMsg")
                
                // 启动重连机制
                if (playerConfig.enableReconnect && !isReconnecting && retryCount < playerConfig.maxRetryCount) {
                    Log.i(TAG, "🔄RtmpPlayer Preparing to reconnect. Retries: $retryCount/${playerConfig.maxRetryCount}")
                    dispatchState(SCPlayerState.SCPlayerStateConnecting, "reconnecting $retryCount/${playerConfig.maxRetryCount}")
                    performReconnect()
                } else if (!isReconnecting) {
                    // With a retry already pending, a further error from this player changes
                    // nothing.
                    Log.w(TAG, "RtmpPlayer Not reconnecting or retries exhausted.")
                    isReconnecting = false
                    // 已到重试上限或不允许重连，向上层抛出失败状态
                    dispatchState(SCPlayerState.SCPlayerStateFailed, errorMsg)
                }
                // Returning true keeps ijkplayer from following the error with a completion
                // callback, which would otherwise overwrite the state with StoppedOrEnded.
                true
            }

            // 完播
            player.setOnCompletionListener {
                Log.i(TAG, "RtmpPlayer onCompletion")
                dispatchState(SCPlayerState.SCPlayerStateStoppedOrEnded, "completed")
            }

            // 视频尺寸变化
            player.setOnVideoSizeChangedListener { _, width, height, sarNum, sarDen ->
                onVideoSizeChangedListener?.invoke(width, height, sarNum, sarDen)
            }

            // 设置数据源
            player.setDataSource(url)
            
            // Preparation completes asynchronously. Connecting is dispatched right away, and later
            // info events move the state to Playing.
            player.prepareAsync()
            dispatchState(SCPlayerState.SCPlayerStateConnecting, "connecting")
        } catch (e: Exception) {
            val errorMsg = "准备播放失败: ${e.message}"
            Log.e(TAG, "❌ $errorMsg", e)
            
            // Here performReconnect runs before the dispatch, so the detail already shows the
            // incremented count, for example "reconnecting 1/3".
            if (playerConfig.enableReconnect && !isReconnecting && retryCount < playerConfig.maxRetryCount) {
                performReconnect()
                dispatchState(SCPlayerState.SCPlayerStateConnecting, "reconnecting $retryCount/${playerConfig.maxRetryCount}")
            } else {
                isReconnecting = false
                dispatchState(SCPlayerState.SCPlayerStateFailed, errorMsg)
            }
        }
    }

    /**
     * Only the first call after a prepare dispatches Playing; later calls at most set isPrepared.
     */
    private fun markPlaying(detail: String) {
        if (!isPlaying) {
            isPrepared = true
            isPlaying = true
            dispatchState(SCPlayerState.SCPlayerStatePlaying, detail)
        } else if (!isPrepared) {
            isPrepared = true
        }
    }

    /**
     * 执行重连
     */
    private fun performReconnect() {
        // Makes repeated errors or a manual reconnect during the delay schedule no extra retry and
        // add nothing to retryCount.
        if (isReconnecting) return
        
        isReconnecting = true
        // Incremented when the retry is scheduled, not when it runs, so a retry cancelled by
        // stop() still counts until prepareAsync or reconnect() resets it.
        retryCount++
        shouldAutoStart = isPlaying
        
        Log.i(TAG, "🔄 开始重连，第 $retryCount 次尝试，最大重试次数: ${playerConfig.maxRetryCount}")
        
        // This runs on the main dispatcher. stop() and release() cancel the job and destroy()
        // cancels playerScope, so a retry still waiting in delay never reaches startPrepare.
        reconnectJob = playerScope.launch {
            try {
                // 等待重连延迟
                delay(playerConfig.retryDelayMs)
                
                // 重新准备播放
                startPrepare(currentUrl)
            } catch (e: Exception) {
                // Cancellation from stop(), release() or destroy() is rethrown so it ends the
                // coroutine instead of being reported as Failed.
                if (e is CancellationException) throw e
                Log.e(TAG, "❌ 重连过程中发生异常", e)
                isReconnecting = false
                dispatchState(SCPlayerState.SCPlayerStateFailed, "重连异常: ${e.message}")
            }
        }
    }
    
    /**
     * 开始播放
     */
    fun start() {
        // Ignored before isPrepared is set by markPlaying. A failure from the native start is
        // reported as Failed instead of being thrown.
        if (isPrepared && mediaPlayer != null) {
            try {
                Log.i(TAG, "RtmpPlayer start() called")
                mediaPlayer?.start()
                isPlaying = true
                dispatchState(SCPlayerState.SCPlayerStatePlaying)
            } catch (e: Exception) {
                dispatchState(SCPlayerState.SCPlayerStateFailed, "开始播放失败: ${e.message}")
            }
        }
    }
    
    /**
     * 暂停播放
     */
    fun pause() {
        // No-op unless playing, so repeated pauses dispatch Paused only once.
        if (isPlaying) {
            Log.i(TAG, "pause() called")
            mediaPlayer?.pause()
            isPlaying = false
            dispatchState(SCPlayerState.SCPlayerStatePaused)
        }
    }
    
    /**
     * 停止播放
     */
    fun stop() {
        Log.i(TAG, "RtmpPlayer stop() called")
        shouldAutoStart = false
        // A retry still waiting in its delay would start the stopped stream again.
        reconnectJob?.cancel()
        isReconnecting = false
        // The native player is stopped and isPrepared cleared only when it was playing. Otherwise
        // only the pending retry is cancelled.
        if (isPlaying) {
            mediaPlayer?.stop()
            isPlaying = false
            isPrepared = false
            dispatchState(SCPlayerState.SCPlayerStateStoppedOrEnded, "stopped")
        }
    }
    
    /**
     * 重连（手动触发）
     */
    fun reconnect() {
        Log.i(TAG, "reconnect() called manually")
        // Ignored while a retry is pending or before any URL was prepared. The retry count
        // restarts, so this retry is numbered 1.
        if (!isReconnecting && currentUrl.isNotEmpty()) {
            retryCount = 0
            shouldAutoStart = isPlaying
            performReconnect()
        }
    }

    /**
     * 检查是否正在播放
     */
    fun isPlaying(): Boolean = isPlaying
    
    /**
     * 检查是否已准备好
     */
    fun isPrepared(): Boolean = isPrepared
    
    /**
     * 检查是否正在重连
     */
    fun isReconnecting(): Boolean = isReconnecting
    
    /**
     * 释放播放器
     */
    fun release() {
        Log.d(TAG, "RtmpPlayer release() called")
        // Also called at the start of every startPrepare. It cancels any pending retry and clears
        // the reconnect and first-frame flags along with the player.
        reconnectJob?.cancel()
        isReconnecting = false
        shouldAutoStart = false
        hasFirstFrameRendered = false
        hasFirstAudioFrameRendered = false
        mediaPlayer?.let { player ->
            if (isPlaying) {
                // stop() and release() are each wrapped in runCatching, so a native failure still
                // ends with mediaPlayer set to null and the flags cleared.
                runCatching { player.stop() }
            }
            runCatching { player.release() }
        }
        mediaPlayer = null
        isPlaying = false
        isPrepared = false
    }
    
    /**
     * 销毁播放器（彻底释放所有资源）
    */
    fun destroy() {
        Log.i(TAG, "RtmpPlayer destroy() called")

        // The finally block cancels the scope and ends the profile even if release() throws. After
        // this, coroutines launched in playerScope never run.
        try {
            release()
        } finally {
            playerScope.cancel()
            runCatching { IjkMediaPlayer.native_profileEnd() }
        }
    }
    
    /**
     * 从RTMP URL中提取应用名
     */
    private fun extractAppFromRtmp(url: String): String? {
        return try {
            val path = URI(url).path
            path?.trim('/')?.split('/')?.getOrNull(0)
        } catch (e: Exception) {
            null
        }
    }
    
    /**
     * 从RTMP URL中提取流名
     */
    private fun extractStreamFromRtmp(url: String): String? {
        return try {
            val path = URI(url).path
            path?.trim('/')?.split('/')?.getOrNull(1)
        } catch (e: Exception) {
            null
        }
    }
}
