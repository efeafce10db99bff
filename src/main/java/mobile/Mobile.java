package mobile;

import go.Seq;

/**
 * Mobile is the Go core's package-level API. Each function is implemented in Go; the
 * calls that return an error surface it as a checked Exception.
 */
public abstract class Mobile {
    static {
        Seq.touch(); // loads the Go runtime before any call
        _init();
    }

    private Mobile() {}

    /** Called by the other bound classes of this package so that it is initialized first. */
    public static void touch() {}

    private static native void _init();

    /** Performs one HTTP request described by a JSON envelope {method,url,header,body,timeoutMs};
     *  answers {"status":n,"body":"..."} or {"error":"..."}. */
    public static native String httpRequest(String envelope) throws Exception;

    /** The backend origin that requests are made against. */
    public static native void setBackendOrigin(String origin);

    public static native void setDiagFile(String path);

    public static native void redirectStderr(String path) throws Exception;

    public static native void hostLog(String line);

    public static native void setBridgeLog(LogCallback cb);

    public static native void flushDiag();

    /** The crash log's text, then the diag log's. */
    public static native String collectDiagLog(String crashPath, String diagPath) throws Exception;

    public static native void setEntriesCache(String path);

    /** Pushes the path signals; returns the node set they select ("" for the standard set). */
    public static native String setPathSignals(String timezone, String smartRouting) throws Exception;

    public static native String pathStatus();

    public static native void networkChanged();

    public static native void setProtect(ProtectCallback cb);

    public static native void setV6TripCallback(V6TripCallback cb);

    public static native void setV6Captured(boolean captured);

    public static native void setAssetDir(String dir);
}
