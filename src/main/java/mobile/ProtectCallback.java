package mobile;

/** ProtectCallback is an interface Go wants Java to implement. */
public interface ProtectCallback {

    /**
     * Called from Go with one long; the boolean result goes back to Go.
     */
    public boolean protect(long fd);
}
