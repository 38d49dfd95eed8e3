package com.eltetro.traccar;

public final class R {
    private R() {
    }
}
