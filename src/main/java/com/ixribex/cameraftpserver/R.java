package com.ixribex.cameraftpserver;

public final class R {
    private R() {
        // Prevent instantiation
    }
}
