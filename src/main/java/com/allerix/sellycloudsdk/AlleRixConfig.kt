package com.allerix.sellycloudsdk

/**
 * SDK 全局配置。
 *
 * @param appId     AppId
 * @param appName   应用名，为空时由初始化时的 appId 代替
 * @param vhost     VHost
 * @param vhostKey  鉴权密钥
 * @param defaultStreamId 默认推流 streamId，可选
 * @param enableKiwi 是否启用 KIWI 协议
 * @param kiwiRsName KIWI Resolve Server 名称
 * @param logEnabled 是否启用 SDK 日志
 * @param defaultLiveMode 默认直播模式
 */
data class AlleRixConfig(
    val appId: String = "",
    val appName: String = "",
    val vhost: String = "",
    val vhostKey: String = "",
    val defaultStreamId: String = "",
    val enableKiwi: Boolean = false,
    val kiwiRsName: String = "",
    val logEnabled: Boolean = true,
    val defaultLiveMode: SellyLiveMode = SellyLiveMode.RTMP,
)
