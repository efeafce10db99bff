/*
 * Stand-in for the Go core's client session (mobile.Session), whose native library can't be
 * had here. A Robolectric shadow, listed in robolectric.properties. It keeps what the host
 * hands it (candidates, rules, credentials) and moves through the session states the app
 * polls: a session must be provisioned before connectWithFd brings it to "connected" on the
 * requested node; it falls into "error" once the helper material it was provisioned with
 * expires; disconnect and shutdown bring it back to "disconnected". It carries no
 * traffic. The host's signals are written to the session's log callback.
 */
package mobile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Session.class)
public class ShadowSession {
    private LogCallback log;
    private String backendURL = "";
    private String candidates = "";
    private String customRules = "";
    private String credentials = "";
    private String state = "disconnected";
    private String phase = "";
    private String activeNode = "";
    private String lastError = "";
    private long fd = -1;
    private long expiresAt = Long.MAX_VALUE;

    @Implementation
    protected void __constructor__(String backendURL, String assetDir, long mtu, LogCallback log) {
        this.backendURL = backendURL;
        this.log = log;
        log("session created: backend=" + backendURL + " assets=" + assetDir + " mtu=" + mtu);
    }

    private synchronized void log(String line) {
        if (log != null) log.onLog(line);
    }

    @Implementation
    protected synchronized void setCustomRules(String rules) {
        customRules = rules;
    }

    @Implementation
    protected synchronized void setCandidates(String csv) {
        candidates = csv;
        log("candidates: " + (csv.isEmpty() ? "(none)" : csv));
    }

    @Implementation
    protected synchronized void setBackendURL(String url) {
        backendURL = url;
    }

    @Implementation
    protected synchronized void provision(String helperToken, String helperRefreshToken, long expiresIn, long refreshExpiresIn) {
        credentials = helperToken.isEmpty() || helperRefreshToken.isEmpty() ? "" : "helper";
        expiresAt = expiresIn > 0 ? System.currentTimeMillis() + expiresIn * 1000 : Long.MAX_VALUE;
        log("provisioned with helper material, expires in " + expiresIn + "s");
    }

    @Implementation
    protected synchronized void provisionWithAccessToken(String accessToken) {
        credentials = accessToken.isEmpty() ? "" : "access-token";
        expiresAt = Long.MAX_VALUE;
        log("provisioned with an access token");
    }

    @Implementation
    protected synchronized void connectWithFd(long fd, String node, String region) throws Exception {
        if (credentials.isEmpty()) {
            lastError = "not provisioned";
            throw new Exception("connect: session is not provisioned");
        }
        if (fd < 0) throw new Exception("connect: no tun descriptor");
        this.fd = fd;
        activeNode = node;
        state = "connected";
        phase = "established";
        lastError = "";
        log("connected to node " + node + " region=" + (region.isEmpty() ? "(global)" : region) + " fd=" + fd
            + " rules=" + (customRules.isEmpty() ? "none" : "set"));
    }

    @Implementation
    protected synchronized void disconnect() {
        state = "disconnected";
        phase = "";
        fd = -1;
        log("disconnected");
    }

    @Implementation
    protected synchronized void shutdown() {
        disconnect();
        credentials = "";
        log("shut down");
    }

    @Implementation
    protected synchronized String state() {
        if (state.equals("connected") && System.currentTimeMillis() >= expiresAt) {
            state = "error";
            lastError = "helper token expired";
            log("error: " + lastError);
        }
        return state;
    }

    @Implementation
    protected synchronized String phase() {
        return phase;
    }

    @Implementation
    protected synchronized String activeNodeID() {
        return activeNode;
    }

    @Implementation
    protected synchronized String lastError() {
        return lastError;
    }

    @Implementation
    protected boolean accessTokenRejected() {
        return false;
    }

    /** It dials nothing, so no retry or direct-path block is ever under way. */
    @Implementation
    protected long retryAttempt() {
        return 0;
    }

    @Implementation
    protected long retryStartedAtMs() {
        return 0;
    }

    @Implementation
    protected long retryNextAtMs() {
        return 0;
    }

    @Implementation
    protected String directBlocked() {
        return "";
    }

    @Implementation
    protected long directBlockedAtMs() {
        return 0;
    }

    @Implementation
    protected void networkChanged() {
        log("signal: network changed");
    }

    @Implementation
    protected void egressChanged() {
        log("signal: egress changed");
    }

    @Implementation
    protected void hostSuspending() {
        log("signal: host suspending");
    }

    @Implementation
    protected void hostResumed() {
        log("signal: host resumed");
    }

    @Implementation
    protected void setUserActive(boolean active) {
        log("signal: user active=" + active);
    }

    @Implementation
    protected void userPresent() {
        log("signal: user present");
    }
}
