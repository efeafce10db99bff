/*
 * Wraps a Go-side client session in an integer reference number that Java hosts drive through
 * native calls. Both constructors register that number with Seq.trackGoRef, and the static block
 * runs Mobile.touch() when the class loads, before any native method is reached. Provisioning,
 * connecting on a file descriptor, and reading phase, state and retry timing all go through that
 * handle.
 */
package mobile;

import go.Seq;

import java.util.Arrays;

/**
 * Session is a Go-backed client session handle for mobile hosts.
 */
public final class Session implements Seq.Proxy {
    static { Mobile.touch(); }
    
    private final int refnum;
    
    /**
     * Adds a Go-side reference held for this proxy and hands back the same number, so the handle
     * can be passed into Go.
     */
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    public Session(String backendURL, String assetDir, long mtu, LogCallback log) { this.refnum = __NewSession(backendURL, assetDir, mtu, log); Seq.trackGoRef(refnum, this); }
    
    /**
     * Adopts a number Go already issued instead of creating a new session.
     */
    Session(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    private static native int __NewSession(String backendURL, String assetDir, long mtu, LogCallback log);
    
    public native void setCustomRules(String rules);
    
    public native void setCandidates(String candidates);
    
    public native void setBackendURL(String backendURL);
    
    public native void provision(String helperToken, String helperRefreshToken, long expiresIn, long refreshExpiresIn);
    
    public native void connectWithFd(long fd, String nodeID, String region) throws Exception;
    
    public native void disconnect() throws Exception;
    
    public native void shutdown() throws Exception;
    
    public native boolean accessTokenRejected();
    
    public native String directBlocked();
    
    public native long directBlockedAtMs();
    
    public native void egressChanged();
    
    public native void hostResumed();
    
    public native void hostSuspending();
    
    public native void networkChanged();

    public native void prefetchLease(String tunnelID, String facadeHost, long expiresMs) throws Exception;
    
    public native void provisionWithAccessToken(String accessToken);
    
    public native String activeNodeID();
    
    public native long retryAttempt();
    
    public native long retryNextAtMs();
    
    public native long retryStartedAtMs();
    
    public native void setUserActive(boolean active);

    public native void userPresent();
    
    public native String lastError();
    
    public native String phase();
    
    public native String state();
    
    /**
     * Compares no fields, so any two Session objects are equal; null or another type gives false.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof Session)) {
            return false;
        }
        return true;
    }
    
    /**
     * Hash of an empty array, one value for every instance, which keeps it consistent with equals.
     */
    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {});
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Session").append("{");
        return b.append("}").toString();
    }
}
