package unnamed;

import com.elnovik.sdk.BuildConfig;

/**
 * A connection attempt failed before a link was up; retries as ReconnectState does.
 */
class RetryState extends ReconnectState {

    RetryState(BrushConnectionHost host, BrushDevice device) {
        super(host, device);
    }

    @Override
    public int getState() {
        return 6;
    }

    @Override
    boolean followsAdvertisements() {
        return BuildConfig.MOVE_FROM_DISCONNECTED_TO_ADVERTISEMENT_WHEN_START_BRUSHING;
    }
}
