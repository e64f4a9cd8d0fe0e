package app.galdatec.vpn;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
