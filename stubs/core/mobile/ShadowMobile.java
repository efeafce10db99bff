/*
 * Stand-in for the Go core's package API (mobile.Mobile), whose native library can't be had
 * here. A Robolectric shadow, listed in robolectric.properties, so the app's unchanged
 * `native` calls land here. It does the plain work each call names: HTTP requests from the
 * JSON envelope, the host/diag log files, and the path-signal push.
 *
 * Setting `calrino.backend` (a system property such as http://127.0.0.1:8787) sends the
 * requests made against the backend origin to that address instead: the app's own
 * (BuildConfig.BACKEND_URL) from the start, until setBackendOrigin names another.
 */
package mobile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Iterator;
import java.util.TimeZone;

import app.calrino.android.BuildConfig;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(Mobile.class)
public class ShadowMobile {
    private static String backendOrigin = BuildConfig.BACKEND_URL;
    private static String diagFile;
    private static String crashFile;
    private static LogCallback bridgeLog;
    private static String entriesCache;
    private static String lastPush = "no path signals pushed yet";
    private static ProtectCallback protect;
    private static V6TripCallback v6Trip;
    private static boolean v6Captured;
    private static String assetDir;

    @Resetter
    public static void reset() {
        backendOrigin = BuildConfig.BACKEND_URL;
        diagFile = crashFile = entriesCache = assetDir = null;
        bridgeLog = null;
        lastPush = "no path signals pushed yet";
        protect = null;
        v6Trip = null;
        v6Captured = false;
    }

    @Implementation
    protected static String httpRequest(String envelope) throws Exception {
        JSONObject req = new JSONObject(envelope);
        String url = req.getString("url");
        String target = System.getProperty("calrino.backend", "");
        if (!target.isEmpty() && !backendOrigin.isEmpty() && url.startsWith(backendOrigin)) {
            url = target.replaceAll("/+$", "") + url.substring(backendOrigin.replaceAll("/+$", "").length());
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            int timeout = req.optInt("timeoutMs", 30000);
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            conn.setRequestMethod(req.optString("method", "GET"));
            JSONObject headers = req.optJSONObject("header");
            if (headers != null) {
                for (Iterator<String> it = headers.keys(); it.hasNext(); ) {
                    String name = it.next();
                    conn.setRequestProperty(name, headers.getString(name));
                }
            }
            if (req.has("body")) {
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(req.getString("body").getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = conn.getResponseCode();
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String body = in == null ? "" : readAll(in);
            conn.disconnect();
            return new JSONObject().put("status", status).put("body", body).toString();
        } catch (IOException e) {
            return new JSONObject().put("error", "transport: " + e).toString();
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try (in) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            in.transferTo(buf);
            return buf.toString(StandardCharsets.UTF_8);
        }
    }

    @Implementation
    protected static void setBackendOrigin(String origin) {
        backendOrigin = origin;
    }

    @Implementation
    protected static void setDiagFile(String path) {
        diagFile = path;
    }

    @Implementation
    protected static void redirectStderr(String path) {
        crashFile = path;
    }

    @Implementation
    protected static synchronized void hostLog(String line) {
        if (diagFile == null) return;
        try (FileWriter w = new FileWriter(diagFile, true)) {
            w.write(line + "\n");
        } catch (IOException ignored) {
            // a log line that can't be written is dropped, as the core does
        }
    }

    @Implementation
    protected static void setBridgeLog(LogCallback cb) {
        bridgeLog = cb;
    }

    /** Log lines are written as they come, so there is nothing buffered to flush. */
    @Implementation
    protected static void flushDiag() {}

    @Implementation
    protected static String collectDiagLog(String crashPath, String diagPath) throws IOException {
        return readIfExists(crashPath) + readIfExists(diagPath);
    }

    private static String readIfExists(String path) throws IOException {
        File f = new File(path);
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
    }

    @Implementation
    protected static void setEntriesCache(String path) {
        entriesCache = path;
    }

    /** The Smart Routing choice selects the node set; none selects the standard set (""). */
    @Implementation
    protected static String setPathSignals(String timezone, String smartRouting) throws Exception {
        if (!Arrays.asList(TimeZone.getAvailableIDs()).contains(timezone)) throw new Exception("unknown time zone " + timezone);
        String nodeSet = smartRouting == null ? "" : smartRouting.trim().toLowerCase();
        lastPush = "pushed tz=" + timezone + " smartRouting=" + smartRouting + " -> set=\"" + nodeSet + "\"";
        return nodeSet;
    }

    @Implementation
    protected static String pathStatus() {
        return lastPush;
    }

    @Implementation
    protected static void networkChanged() {
        if (bridgeLog != null) bridgeLog.onLog("network changed: re-probing paths");
    }

    @Implementation
    protected static void setProtect(ProtectCallback cb) {
        protect = cb;
    }

    @Implementation
    protected static void setV6TripCallback(V6TripCallback cb) {
        v6Trip = cb;
    }

    /** The core's verdict that direct IPv6 dials time out across [networks] networks. */
    public static void tripV6(long networks) {
        if (v6Trip != null) v6Trip.onV6Trip(networks);
    }

    @Implementation
    protected static void setV6Captured(boolean captured) {
        v6Captured = captured;
    }

    @Implementation
    protected static void setAssetDir(String dir) {
        assetDir = dir;
    }
}
