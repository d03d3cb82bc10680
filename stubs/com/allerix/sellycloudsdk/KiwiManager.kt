// Stand-in for the Kiwi SDK's KiwiManager (it resolves rs names to stream addresses; not served).
// It is not initialised until a caller sets it up with rs name and mode -> address entries;
// convertRsToStreamUrl returns the entry for that rs name and mode, null for an unknown one.
package com.allerix.sellycloudsdk

object KiwiManager {
    enum class StreamMode { RTMP, RTC }

    @Volatile
    private var entries: Map<Pair<String, StreamMode>, String>? = null

    fun initialize(entries: Map<Pair<String, StreamMode>, String>) {
        this.entries = entries.toMap()
    }

    fun release() {
        entries = null
    }

    fun isInitialized(): Boolean = entries != null

    fun convertRsToStreamUrl(rsName: String, mode: StreamMode): String? {
        val resolved = checkNotNull(entries) { "KiwiManager is not initialized" }
        return resolved[rsName to mode]
    }
}
