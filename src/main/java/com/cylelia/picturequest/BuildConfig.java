package com.cylelia.picturequest;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
