package x.ppt.cam;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
