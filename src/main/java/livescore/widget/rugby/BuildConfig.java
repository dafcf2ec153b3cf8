package livescore.widget.rugby;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
