package com.eltetro.traccar.obd

// Index of the latest capture taken at or before `at` and at most 15 s earlier, or null if none.
internal fun obdSnapshotIndex(captures: List<Long>, at: Long): Int? =
    captures.indices
        .filter { index -> captures[index] <= at && at - captures[index] <= 15_000L }
        .maxByOrNull { index -> captures[index] }
