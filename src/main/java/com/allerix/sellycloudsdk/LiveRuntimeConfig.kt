/*
 * Process-wide player settings; @Volatile makes each write visible to reading threads.
 */
package com.allerix.sellycloudsdk

/**
 * 运行时配置：由 [AlleRixManager.initialize] 写入，新建的播放器读取。
 */
object LiveRuntimeConfig {
    @Volatile
    var enableKiwi: Boolean = false

    @Volatile
    var kiwiRsName: String = ""

    @Volatile
    var logEnabled: Boolean = true
}
