/*
 * Compares JSON objects by their long timestamp field; an object that lacks it makes getLong
 * throw.
 */
package com.eltetro.traccar

import org.json.JSONObject

/** Sorts items by ascending timestamp. */
private class SpecialJsonTimestampComparator : Comparator<JSONObject> {
    override fun compare(left: JSONObject, right: JSONObject): Int =
        left.getLong("timestamp").compareTo(right.getLong("timestamp"))
}
