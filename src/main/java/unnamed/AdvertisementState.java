package unnamed;

import com.elnovik.sdk.BuildConfig;

/**
 * Follows a brush that can't be connected now, such as one that is brushing, through its
 * advertisements, which keep its values current. Once it is connectable and not brushing, it is
 * connected again. A brush silent for WAIT_FOR_ADVERTISEMENT_TIME is lost.
 */
class AdvertisementState extends AbstractBrushState {

    private final Runnable lostTask = new Runnable() {
        @Override
        public void run() {
            listener.onBrushLost(device.getMacAddress());
            finish();
        }
    };

    AdvertisementState(BrushConnectionHost host, BrushDevice device) {
        super(host, device);
        host.postDelayed(lostTask, BuildConfig.WAIT_FOR_ADVERTISEMENT_TIME);
    }

    @Override
    public int getState() {
        return 2;
    }

    @Override
    public void onPacketReceived(ScanResult result) {
        super.onPacketReceived(result);
        if (!device.getMacAddress().equals(result.getMacAddress())) {
            return;
        }
        device.applyPacket(result);
        host.cancelPending(lostTask);
        if (device.isConnectable() && device.getStatus().getStatus() != 3) {
            host.setBrushState(new ConnectingState(host, device));
        } else {
            host.postDelayed(lostTask, BuildConfig.WAIT_FOR_ADVERTISEMENT_TIME);
        }
    }

    @Override
    public void reset() {
        host.cancelPending(lostTask);
        super.reset();
    }
}
