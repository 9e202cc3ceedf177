package com.elnovik.sdk;

/**
 * Tells the app about nearby brushes and the connection to its brush. Calls arrive on the main
 * thread.
 */
public interface OBTBrushListener
{
    /**
     * A brush started to advertise nearby; it is now in {@link OBTSDK#getNearbyToothbrushes()}.
     */
    void onBrushFound(OBTBrush brush);

    /**
     * The brush with this mac address has not been seen for a while and left the nearby list.
     */
    void onBrushLost(String macAddress);

    /**
     * A connection attempt timed out.
     */
    void onConnectionTimeout();

    /**
     * The SDK connected to a brush, or lost or dropped its connection.
     */
    void onConnectionChanged(boolean connected);
}
