package com.allerix.sellycloudsdk

import android.content.Context

/**
 * SDK 独立初始化入口。
 *
 * 使用方式：
 * ```
 * AlleRixManager.initialize(context, "your_app_id", AlleRixConfig(
 *     appName = "my_app",
 *     vhost = "live.example.com",
 *     vhostKey = "your_secret_key",
 * ))
 * ```
 */
object AlleRixManager {

    @Volatile
    var isInitialized: Boolean = false
        private set

    @Volatile
    var config: AlleRixConfig = AlleRixConfig()
        private set

    @Volatile
    var appContext: Context? = null
        private set

    /**
     * SDK 全局初始化。
     *
     * @param context 应用上下文
     * @param appId   AppId
     * @param config  SDK 配置，若为 null 则使用默认值
     */
    fun initialize(
        context: Context,
        appId: String,
        config: AlleRixConfig? = null,
    ) {
        // A blank or missing appName falls back to the trimmed appId, e.g. " a1 " gives appId and
        // appName "a1".
        val resolved = (config ?: AlleRixConfig()).copy(
            appId = appId.trim(),
            appName = (config?.appName ?: "").ifBlank { appId.trim() },
        )
        // Holds the application context so a passed Activity is not retained.
        appContext = context.applicationContext
        this.config = resolved

        // 应用配置到运行时
        LiveRuntimeConfig.enableKiwi = resolved.enableKiwi
        LiveRuntimeConfig.kiwiRsName = resolved.kiwiRsName
        LiveRuntimeConfig.logEnabled = resolved.logEnabled
        // Written last, so a thread reading true also sees the values set above.
        isInitialized = true
    }
}
