package com.eltetro.traccar.engine

/** 401 asks for reauthorization; oversized or rejected requests are retained rather than retried. */
internal fun uploadFailure(status: Int, code: String?): UploadFailure = when {
    status == 401 -> UploadFailure.REAUTHORIZE
    // A 400 or 403 without one of these codes falls through to RETRY, like any other status.
    status == 413 || (status == 400 && code == "TRACCAR_MOBILE_REQUEST_INVALID") ||
        (status == 403 && code in setOf("TRACCAR_MOBILE_CAPTURE_OUTSIDE_ASSIGNMENT", "TRACCAR_MOBILE_CAPTURE_REJECTED")) ->
        UploadFailure.RETAIN_REJECTED
    else -> UploadFailure.RETRY
}
