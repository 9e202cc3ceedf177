package unnamed;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * Connection state 1. It waits for service discovery and feeds GATT reads, writes, notifications
 * and descriptor writes into state.
 */
@TargetApi(18)
class GattConnectTask extends AbstractBrushState {

    private BluetoothGatt gatt;

    /**
     * Fires if nothing cancels it within 15 seconds. It closes the session, resets state and
     * finishes this task. A disconnect, an error, a timeout or a packet from the tracked brush
     * cancels it.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            gattSession.close();

            if (state != null) {
                state.reset();
            }

            finish();
        }
    };

    @TargetApi(18)
    GattConnectTask(BrushConnectionHost aContext, BrushDevice aDevice, BluetoothGatt gatt) {
        super(aContext, aDevice);
        this.gatt = gatt;
        // Services already known: the device is attached and no timeout is armed. Otherwise the
        // 15000 ms timeout is posted before discovery starts.
        if (gatt.getServices().size() > 0) {
            if (aDevice != null) {
                aDevice.attachGatt(gatt);
            }
        } else {
            context.postDelayed(timeoutRunnable, 15000L);
            gatt.discoverServices();
        }
    }

    @Override
    public int getState() {
        return 1;
    }

    @Override
    public void onGattServiceDiscovered(BluetoothGatt gatt) {
        super.onGattServiceDiscovered(gatt);
        // Discovery ended within the timeout, so the device takes the link.
        context.cancelPending(timeoutRunnable);
        if (state != null) {
            state.attachGatt(gatt);
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGattCharacteristic aCharacteristic) {
        super.onCharacteristicRead(aCharacteristic);

        state.applyCharacteristic(aCharacteristic);

        // A last packet with type id 3 clears state right after it is applied.
        if (state.getLastPacket().getTypeId() == 3) {
            state.reset();
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGattCharacteristic aCharacteristic) {
        super.onCharacteristicWrite(aCharacteristic);
        state.applyCharacteristic(aCharacteristic);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGattCharacteristic aCharacteristic) {
        super.onCharacteristicChanged(aCharacteristic);
        state.applyCharacteristic(aCharacteristic);
    }

    @Override
    public void onDescriptorWrite(BluetoothGattDescriptor aDescriptor) {
        super.onDescriptorWrite(aDescriptor);
        state.applyDescriptor(aDescriptor);
    }

    @Override
    public void onTimeout() {
        super.onTimeout();
        context.cancelPending(timeoutRunnable);
        // With a tracked state, move to reconnecting to it. Without one, fall back to scanning.
        if (state != null) {
            state.reset();
            context.setBrushState(new ReconnectState(context, state));
        } else {
            context.setBrushState(new ScanningState(context));
        }

    }

    @Override
    public void onError(int code, String error) {
        super.onError(code, error);
        context.cancelPending(timeoutRunnable);
        // Errors take the same path as timeouts.
        if (state != null) {
            state.reset();
            context.setBrushState(new ReconnectState(context, state));
        } else {
            context.setBrushState(new ScanningState(context));
        }
    }

    @Override
    public void onGattConnected(BluetoothGatt gatt) {
        super.onGattConnected(gatt);
        // Discovery runs again on every connect.
        gatt.discoverServices();
    }

    @Override
    public void onGattDisconnected(BluetoothGatt gatt) {
        super.onGattDisconnected(gatt);
        context.cancelPending(timeoutRunnable);

        if (state != null) {
            state.handleDisconnect(gatt);
        }
    }

    @Override
    public void onPacketReceived(ScanResult aPacket) {
        super.onPacketReceived(aPacket);
        // Without both a gatt and a state there is nothing to reconnect to, so scanning restarts.
        if (gatt != null && state != null) {
            // Only react to packets from the brush being tracked
            if (state.getMacAddress().equals(aPacket.getMacAddress())) {
                state.applyPacket(aPacket);
                context.cancelPending(timeoutRunnable);
                context.setBrushState(new ReconnectState(context, state));
            }
        } else {
            context.cancelPending(timeoutRunnable);
            context.setBrushState(new ScanningState(context));
        }
    }
}
