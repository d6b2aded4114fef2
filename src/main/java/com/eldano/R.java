package com.eldano;

public final class R {

    private R() {
        // Prevent instantiation.
    }
}
