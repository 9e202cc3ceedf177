/*
 * Connection attempt for a known device, reporting code 5. Construction starts the connect and
 * arms a 5000 ms timeout, and every exit cancels that timeout before it hands the host its next
 * state. A GATT connection leads to GattConnectTask, and a matching advertisement packet can lead
 * to AdvertisementState. A timeout or error leads to RetryState with the device disconnected, or
 * to ScanningState when there is no device.
 */
package unnamed;

import android.bluetooth.BluetoothGatt;

class ConnectingState extends AbstractBrushState {

    /**
     * Field initializers run before the constructor body, so this task already exists when it is
     * posted below; it disconnects the device and calls the base reset.
     */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            device.disconnect();
            reset();
        }
    };

    ConnectingState(BrushConnectionHost host, BrushDevice device) {
        super(host, device);
        device.connect();
        // Runs timeoutTask after 5000 ms unless a later callback cancels it first.
        host.postDelayed(timeoutTask, 5000);
    }

    @Override
    public int getState() {
        return 5;
    }

    @Override
    public void onGattConnected(BluetoothGatt gatt) {
        super.onGattConnected(gatt);
        host.cancelPending(timeoutTask);
        host.setBrushState(new GattConnectTask(host, device, gatt));
    }

    @Override
    public void onTimeout() {
        super.onTimeout();
        host.cancelPending(timeoutTask);
        if (device != null) {
            device.disconnect();
            host.setBrushState(new RetryState(host, device));
        } else {
            host.setBrushState(new ScanningState(host));
        }
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        super.onError(errorCode, errorMessage);
        host.cancelPending(timeoutTask);
        if (device != null) {
            device.disconnect();
            host.setBrushState(new RetryState(host, device));
        } else {
            host.setBrushState(new ScanningState(host));
        }
    }

    @Override
    public void onPacketReceived(ScanResult result) {
        super.onPacketReceived(result);
        // Dereferences the device without a null check, so this needs a device.
        if (device.getMacAddress().equals(result.getMacAddress())) {
            device.applyPacket(result);
            // Status code 3 moves on to AdvertisementState and stops the timeout.
            if (device.getStatus().getStatus() == 3) {
                host.cancelPending(timeoutTask);
                host.setBrushState(new AdvertisementState(host, device));
            }
        }
    }
}
