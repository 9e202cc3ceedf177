package unnamed;

import android.bluetooth.BluetoothGatt;

/**
 * Waits for a GATT connection. If none arrives within the timeout, the connection is dropped.
 */
class ConnectingState extends AbstractBrushState {

    /**
     * Fires only if not cancelled first. Every exit from this state cancels it, so it cannot act
     * on a later state.
     */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            state.disconnect();
            reset();
        }
    };

    ConnectingState(BrushConnectionHost context, BrushDevice device) {
        super(context, device);
        device.connect();
        // Armed after connect() is requested. A connection that never completes is cut off after
        // 5000 ms.
        context.postDelayed(timeoutTask, 5000);
    }

    @Override
    public int getState() {
        return 5;
    }

    @Override
    public void onGattConnected(BluetoothGatt gatt) {
        super.onGattConnected(gatt);
        // Cancelled before the switch, or it would disconnect the link that just succeeded.
        context.cancelPending(timeoutTask);
        context.setBrushState(new GattConnectTask(context, state, gatt));
    }

    @Override
    public void onTimeout() {
        super.onTimeout();
        context.cancelPending(timeoutTask);
        // With no device, scanning restarts; otherwise the device is disconnected and retried.
        if (state != null) {
            state.disconnect();
            context.setBrushState(new RetryState(context, state));
        } else {
            context.setBrushState(new ScanningState(context));
        }
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        super.onError(errorCode, errorMessage);
        context.cancelPending(timeoutTask);
        if (state != null) {
            state.disconnect();
            context.setBrushState(new RetryState(context, state));
        } else {
            context.setBrushState(new ScanningState(context));
        }
    }

    @Override
    public void onPacketReceived(ScanResult result) {
        super.onPacketReceived(result);
        // Dereferences state without a null check, so this needs a device.
        if (state.getAddress().equals(result.getAddress())) {
            state.update(result);
            // Status code 3 moves on to ConnectingState2 and stops the timeout.
            if (state.getStatus().getStatus() == 3) {
                context.cancelPending(timeoutTask);
                context.setBrushState(new ConnectingState2(context, state));
            }
        }
    }
}
