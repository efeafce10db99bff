package app.calrino.android;

/** Компайл-тайм константы Calrino Android-клиента. */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "app.calrino.android";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 11801;
    public static final String VERSION_NAME = "1.1.8";

    /** Продакшен client-api origin. */
    public static final String BACKEND_URL = "https://client-api.example";
}
