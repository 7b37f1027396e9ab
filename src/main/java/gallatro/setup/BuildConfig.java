package gallatro.setup;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
