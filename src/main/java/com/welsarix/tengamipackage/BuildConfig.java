package com.welsarix.tengamipackage;

public final class BuildConfig {

    public final static boolean DEBUG = false;
}
