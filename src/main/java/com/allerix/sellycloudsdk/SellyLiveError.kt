package com.allerix.sellycloudsdk

/**
 * 播放错误：错误码与描述。
 */
data class SellyLiveError(
    val code: String,
    val message: String
)
