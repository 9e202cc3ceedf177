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
            gattSession.onConnectionTimeout();
            finish();
        }
    };

    ReconnectState(BrushConnectionHost context, BrushDevice device) {
        super(context, device);
        context.postDelayed(timeoutTask, BuildConfig.WAIT_FOR_ADVERTISEMENT_TIME);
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
        if (!state.getAddress().equals(result.getAddress())) {
            return;
        }
        state.update(result);
        boolean brushing = state.getStatus().getStatus() == 3 && !state.isConnectable();
        if (brushing && followsAdvertisements()) {
            context.cancelPending(timeoutTask);
            context.setBrushState(new ConnectingState2(context, state));
        } else if (state.isConnectable()) {
            context.cancelPending(timeoutTask);
            context.setBrushState(new ConnectingState(context, state));
        }
    }

    @Override
    public void reset() {
        context.cancelPending(timeoutTask);
        super.reset();
    }
}
