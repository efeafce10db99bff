package mobile;

/** V6TripCallback is an interface Go wants Java to implement. */
public interface V6TripCallback {

    /**
     * Implemented in Java and called from Go with one long value.
     */
    public void onV6Trip(long networks);
}
