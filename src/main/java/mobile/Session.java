package mobile;

import go.Seq;

import java.util.Arrays;

/**
 * Session is a Go-backed client session handle for mobile hosts.
 */
public final class Session implements Seq.Proxy {
    static { Mobile.touch(); }
    
    /**
     * Go-side handle for this proxy. Every constructor registers it with Seq.trackGoRef.
     */
    private final int refnum;
    
    /**
     * Adds a Go reference each time this handle is passed to Go, then returns the same refnum.
     */
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    /**
     * Creates a new Go session from the four arguments. The log callback is handed to Go.
     */
    public Session(String p0, String p1, long p2, LogCallback p3) { this.refnum = __NewSession(p0, p1, p2, p3); Seq.trackGoRef(refnum, this); }
    
    /**
     * Wraps a handle that already exists on the Go side instead of creating one.
     */
    Session(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    private static native int __NewSession(String p0, String p1, long p2, LogCallback p3);
    
    public native void setCustomRules(String p0);
    
    public native void setCandidates(String p0);
    
    public native void setBackendURL(String p0);
    
    public native void provision(String p0, String p1, long p2, long p3);
    
    /**
     * Errors from the Go side surface as a checked Exception.
     */
    public native void connectWithFd(long p0, String p1, String p2) throws Exception;
    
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
    
    public native void provisionWithAccessToken(String p0);
    
    public native String activeNodeID();
    
    public native long retryAttempt();
    
    public native long retryNextAtMs();
    
    public native long retryStartedAtMs();
    
    public native void setUserActive(boolean p0);

    public native void userPresent();
    
    public native String lastError();
    
    public native String phase();
    
    public native String state();
    
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof Session)) {
            return false;
        }
        Session that = (Session)o;
        return true;
    }
    
    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {});
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Session").append("{");
        return b.append("}").toString();
    }
}
