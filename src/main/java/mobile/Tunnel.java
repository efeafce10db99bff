/*
 * Wraps a Go-side tunnel in an integer reference number; both constructors register it with
 * Seq.trackGoRef, and stop() is the only operation on it.
 */
package mobile;

import go.Seq;

import java.util.Arrays;

/** Tunnel is a Go-backed tunnel handle. */
public final class Tunnel implements Seq.Proxy {
    static { Mobile.touch(); }
    
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    Tunnel(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    /**
     * Asks Go to create a new tunnel and keeps the number it returns.
     */
    public Tunnel() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    
    private static native int __New();
    
    public native void stop() throws Exception;
    
    /**
     * Any two Tunnel objects are equal, as no field is compared.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof Tunnel)) {
            return false;
        }
        return true;
    }
    
    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {});
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Tunnel").append("{");
        return b.append("}").toString();
    }
}
