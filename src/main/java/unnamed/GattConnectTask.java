package unnamed;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Build;

/**
 * Connection state 1. It waits for service discovery and feeds GATT reads, writes, notifications
 * and descriptor writes into the device.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class GattConnectTask extends AbstractBrushState {

    private BluetoothGatt gatt;

    /**
     * Fires if nothing cancels it within 15 seconds. It closes the session, resets the device and
     * finishes this task. A disconnect, an error, a timeout or a packet from the tracked brush
     * cancels it.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            listener.close();

            if (device != null) {
                device.reset();
            }

            finish();
        }
    };

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    GattConnectTask(BrushConnectionHost aHost, BrushDevice aDevice, BluetoothGatt gatt) {
        super(aHost, aDevice);
        this.gatt = gatt;
        // Services already known: the device is attached and no timeout is armed. Otherwise the
        // 15000 ms timeout is posted before discovery starts.
        if (gatt.getServices().size() > 0) {
            if (aDevice != null) {
                aDevice.attachGatt(gatt);
            }
        } else {
            host.postDelayed(timeoutRunnable, 15000L);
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
        host.cancelPending(timeoutRunnable);
        if (device != null) {
            device.attachGatt(gatt);
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGattCharacteristic aCharacteristic) {
        super.onCharacteristicRead(aCharacteristic);

        device.applyCharacteristic(aCharacteristic);

        // A last packet with type id 3 clears the device right after it is applied.
        if (device.getLastPacket().getTypeId() == 3) {
            device.reset();
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGattCharacteristic aCharacteristic) {
        super.onCharacteristicWrite(aCharacteristic);
        device.applyCharacteristic(aCharacteristic);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGattCharacteristic aCharacteristic) {
        super.onCharacteristicChanged(aCharacteristic);
        device.applyCharacteristic(aCharacteristic);
    }

    @Override
    public void onDescriptorWrite(BluetoothGattDescriptor aDescriptor) {
        super.onDescriptorWrite(aDescriptor);
        device.applyDescriptor(aDescriptor);
    }

    @Override
    public void onTimeout() {
        super.onTimeout();
        host.cancelPending(timeoutRunnable);
        // With a tracked device, move to reconnecting to it. Without one, fall back to scanning.
        if (device != null) {
            device.reset();
            host.setBrushState(new ReconnectState(host, device));
        } else {
            host.setBrushState(new ScanningState(host));
        }

    }

    @Override
    public void onError(int code, String error) {
        super.onError(code, error);
        host.cancelPending(timeoutRunnable);
        // Errors take the same path as timeouts.
        if (device != null) {
            device.reset();
            host.setBrushState(new ReconnectState(host, device));
        } else {
            host.setBrushState(new ScanningState(host));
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
        host.cancelPending(timeoutRunnable);

        if (device != null) {
            device.handleDisconnect(gatt);
        }
    }

    @Override
    public void onPacketReceived(ScanResult aPacket) {
        super.onPacketReceived(aPacket);
        // Without both a gatt and a device there is nothing to reconnect to, so scanning restarts.
        if (gatt != null && device != null) {
            // Only react to packets from the brush being tracked
            if (device.getMacAddress().equals(aPacket.getMacAddress())) {
                device.applyPacket(aPacket);
                host.cancelPending(timeoutRunnable);
                host.setBrushState(new ReconnectState(host, device));
            }
        } else {
            host.cancelPending(timeoutRunnable);
            host.setBrushState(new ScanningState(host));
        }
    }
}
