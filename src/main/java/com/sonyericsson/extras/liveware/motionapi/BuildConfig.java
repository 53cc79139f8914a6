package com.sonyericsson.extras.liveware.motionapi;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
