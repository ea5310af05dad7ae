package jp.co.evvatec;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
