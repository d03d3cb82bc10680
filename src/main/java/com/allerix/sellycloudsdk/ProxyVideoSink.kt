/*
 * Lets the render target change or be cleared while frames keep arriving, with onFrame always
 * seeing the latest target.
 */
package com.allerix.sellycloudsdk

import org.webrtc.VideoFrame
import org.webrtc.VideoSink

/**
 * 转发视频帧到 [setTarget] 设置的目标；目标为 null 时丢弃帧。
 */
internal class ProxyVideoSink : VideoSink {
    @Volatile
    private var target: VideoSink? = null

    fun setTarget(target: VideoSink?) {
        this.target = target
    }

    override fun onFrame(frame: VideoFrame) {
        target?.onFrame(frame)
    }
}
