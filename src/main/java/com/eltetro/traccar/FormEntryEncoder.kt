/*
 * Turns one map entry into a form pair: the key and the value are each URL-encoded as UTF-8 and
 * then joined by '='.
 */
package com.eltetro.traccar

import java.net.URLEncoder

private object FormEntryEncoder : (Map.Entry<String, String>) -> CharSequence {
    override fun invoke(entry: Map.Entry<String, String>): CharSequence {
        val key = URLEncoder.encode(entry.key, "UTF-8")
        val value = URLEncoder.encode(entry.value, "UTF-8")
        return "$key=$value"
    }
}
