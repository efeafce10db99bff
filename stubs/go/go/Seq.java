/*
 * Stand-in for gomobile's Java runtime (go.Seq), which the generated bindings in package
 * `mobile` call. The real one loads the Go core's native library and counts the Java
 * references that Go objects hold; here there is no native library, so there is nothing
 * to load or count.
 */
package go;

public final class Seq {
    private Seq() {}

    /** A Java handle of a Go object. */
    public interface Proxy {
        int incRefnum();
    }

    /** Loads the runtime; nothing to load without the native library. */
    public static void touch() {}

    /** Ties the Go object [refnum] to its Java handle. */
    public static void trackGoRef(int refnum, Proxy obj) {}

    /** Adds a Go-side reference to [refnum] when the handle is passed to Go. */
    public static void incGoRef(int refnum, Proxy obj) {}
}
