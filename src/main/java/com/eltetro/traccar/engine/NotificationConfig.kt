package com.eltetro.traccar.engine

/** Foreground notification settings. */
class NotificationConfig
