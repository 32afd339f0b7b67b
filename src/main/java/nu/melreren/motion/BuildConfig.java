package nu.melreren.motion;

public final class BuildConfig {
    public final static boolean DEBUG = false;
    public final static String APPLICATION_ID = "nu.melreren.motion";
    public final static String BUILD_TYPE = "release";
    public final static int VERSION_CODE = 113;
    public final static String VERSION_NAME = "2.5.3";
}
