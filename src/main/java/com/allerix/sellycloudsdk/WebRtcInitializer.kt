/*
 * Double-checked locking: the volatile flag gives a lock-free fast path, and the recheck under the
 * lock stops two threads from both initializing.
 */
package com.allerix.sellycloudsdk

import android.content.Context
import org.webrtc.PeerConnectionFactory

/**
 * PeerConnectionFactory.initialize 在进程内只调用一次。
 */
internal object WebRtcInitializer {
    @Volatile
    private var initialized = false

    fun ensureInitialized(context: Context) {
        if (initialized) return
        synchronized(this) {
            if (initialized) return
            // Only the application context is handed on. If initialize throws, initialized stays
            // false and a later call retries.
            PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(context.applicationContext)
                    .createInitializationOptions()
            )
            initialized = true
        }
    }
}
