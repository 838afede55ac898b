package com.ixribex.cameraptp;

public final class R {
    private R() {
    }

}
