package com.eltetro.traccar.engine

/** Requested location accuracy. */
enum class Accuracy {
    HIGHEST,
    HIGH,
    MEDIUM,
    LOW,
}
