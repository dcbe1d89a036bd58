package com.Seltario.TapToTalk;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
