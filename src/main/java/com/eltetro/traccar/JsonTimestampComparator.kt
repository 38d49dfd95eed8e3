/*
 * Orders JSON objects by their long timestamp field, earliest first; getLong throws when the field
 * is missing.
 */
package com.eltetro.traccar

import org.json.JSONObject

private class JsonTimestampComparator : Comparator<JSONObject> {
    override fun compare(left: JSONObject, right: JSONObject): Int =
        left.getLong("timestamp").compareTo(right.getLong("timestamp"))
}
