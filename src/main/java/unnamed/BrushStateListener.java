package unnamed;

/**
 * What the brush states report to the host that runs them.
 */
public interface BrushStateListener {

    void onBrushFound(BrushDevice device);

    void onBrushLost(String address);

    void onConnectionTimeout();

    /**
     * The GATT session with the brush is over.
     */
    void close();
}
