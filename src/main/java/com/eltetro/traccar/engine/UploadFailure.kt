/*
 * Outcomes of a failed upload, chosen from its HTTP status and code.
 */
package com.eltetro.traccar.engine

internal enum class UploadFailure {
    RETRY,
    REAUTHORIZE,
    RETAIN_REJECTED,
}
