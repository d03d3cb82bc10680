/*
 * Pairs follow the map's iteration order, and an empty map returns url unchanged. For example,
 * token a b&c becomes token=a+b%26c, because URLEncoder writes a space as + and & as %26.
 */
package com.allerix.sellycloudsdk

import java.net.URLEncoder

/**
 * 向 URL 追加查询参数：键和值做 URL 编码，已有查询串时以 & 连接，否则以 ? 开始。
 */
object UrlParamAppender {
    fun appendParams(url: String, params: Map<String, String>): String {
        if (params.isEmpty()) return url
        val query = params.entries.joinToString("&") { (key, value) -> "${encode(key)}=${encode(value)}" }
        // Any ? already in url, wherever it is, selects &.
        val separator = if (url.contains('?')) "&" else "?"
        return "$url$separator$query"
    }

    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")
}
