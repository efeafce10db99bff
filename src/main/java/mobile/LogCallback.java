package mobile;

/** LogCallback is an interface Go wants Java to implement. */
public interface LogCallback {

    /**
     * Implemented in Java and called from Go with one log message.
     */
    public void onLog(String line);
}
