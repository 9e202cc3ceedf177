package unnamed;

import com.elnovik.sdk.BuildConfig;

/**
 * The GATT link to a brush is gone; waits for its next advertisement. A brush that is brushing
 * and not connectable is then followed through its advertisements, any other one is connected
 * again. Without an advertisement within WAIT_FOR_ADVERTISEMENT_TIME the attempt times out.
 */
class ReconnectState extends AbstractBrushState {

    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            listener.onConnectionTimeout();
            finish();
        }
    };

    ReconnectState(BrushConnectionHost host, BrushDevice device) {
        super(host, device);
        host.postDelayed(timeoutTask, BuildConfig.WAIT_FOR_ADVERTISEMENT_TIME);
    }

    @Override
    public int getState() {
        return 3;
    }

    /**
     * Whether a brush that started brushing is followed through its advertisements.
     */
    boolean followsAdvertisements() {
        return BuildConfig.MOVE_FROM_GATT_TO_ADVERTISEMENT_WHEN_START_BRUSHING;
    }

    @Override
    public void onPacketReceived(ScanResult result) {
        super.onPacketReceived(result);
        if (!device.getMacAddress().equals(result.getMacAddress())) {
            return;
        }
        device.applyPacket(result);
        boolean brushing = device.getStatus().getStatus() == 3 && !device.isConnectable();
        if (brushing && followsAdvertisements()) {
            host.cancelPending(timeoutTask);
            host.setBrushState(new AdvertisementState(host, device));
        } else if (device.isConnectable()) {
            host.cancelPending(timeoutTask);
            host.setBrushState(new ConnectingState(host, device));
        }
    }

    @Override
    public void reset() {
        host.cancelPending(timeoutTask);
        super.reset();
    }
}
