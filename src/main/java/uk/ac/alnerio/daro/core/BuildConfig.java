package uk.ac.alnerio.daro.core;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
