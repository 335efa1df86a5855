package com.velrotor.core;

public final class R {
    private R() {

    }
}
