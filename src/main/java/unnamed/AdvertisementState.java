package unnamed;

import com.elnovik.sdk.BuildConfig;

/**
 * Follows a brush that can't be connected now, such as one that is brushing, through its
 * advertisements, which keep its values current. Once it is connectable and not brushing, it is
 * connected again. A brush silent for WAIT_FOR_ADVERTISEMENT_TIME is lost.
 */
class ConnectingState2 extends AbstractBrushState {

    private final Runnable lostTask = new Runnable() {
        @Override
        public void run() {
            gattSession.onBrushLost(state.getAddress());
            finish();
        }
    };

    ConnectingState2(BrushConnectionHost context, BrushDevice device) {
        super(context, device);
        context.postDelayed(lostTask, BuildConfig.WAIT_FOR_ADVERTISEMENT_TIME);
    }

    @Override
    public int getState() {
        return 2;
    }

    @Override
    public void onPacketReceived(ScanResult result) {
        super.onPacketReceived(result);
        if (!state.getAddress().equals(result.getAddress())) {
            return;
        }
        state.update(result);
        context.cancelPending(lostTask);
        if (state.isConnectable() && state.getStatus().getStatus() != 3) {
            context.setBrushState(new ConnectingState(context, state));
        } else {
            context.postDelayed(lostTask, BuildConfig.WAIT_FOR_ADVERTISEMENT_TIME);
        }
    }

    @Override
    public void reset() {
        context.cancelPending(lostTask);
        super.reset();
    }
}
