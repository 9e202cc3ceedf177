package unnamed;

import android.bluetooth.BluetoothGatt;

import java.util.HashMap;

/**
 * State used while scanning for brushes
 */
class ScanningState extends AbstractBrushState {

    /**
     * Whether connecting state is processing
     */
    private boolean connecting;

    /**
     * Pending removal tasks of scanned devices by address
     */
    private final HashMap<String, Runnable> pendingRemovals;

    /**
     * Task for cancelling the connection attempt on timeout
     */
    private Runnable timeoutTask = new Runnable() {
        // Runs only if the connect attempt started in acceptHandle neither reached GATT connection
        // nor stopped, failed or was given up within the delay. It then reports the timeout, drops
        // the device and restarts scanning from a fresh state.
        @Override
        public void run() {
            listener.onConnectionTimeout();
            if(device != null) {
                device.disconnect();
            }
            host.setBrushState(new ScanningState(host));
        }
    };

    ScanningState(BrushConnectionHost host) {
        super(host, null);
        connecting = false;
        pendingRemovals = new HashMap<String, Runnable>();
    }

    @Override
    public boolean acceptHandle(BrushDevice handle) {
        // A handle accepted earlier blocks any further one until reset or a state change.
        if (connecting) {
            return false;
        }

        // Posted before connect() so the 10000 ms (10 s) limit covers the whole attempt.
        host.postDelayed(timeoutTask, 10000);
        connecting = true;
        pendingRemovals.clear();
        device = handle;
        // Connects from here only when the brush reports status 2, which BrushStatus.toString
        // names "IDLE". For any other status the timeout is withdrawn, because AdvertisementState
        // takes over.
        if(device.getStatus().getStatus() == 2) {
            device.connect();
        } else {
            host.cancelPending(timeoutTask);
            this.host.setBrushState(new AdvertisementState(host, handle));
        }
        return true;
    }

    @Override
    public void reset() {
        connecting = false;
    }

    @Override
    public void abortConnection() {
        host.cancelPending(timeoutTask);
        pendingRemovals.clear();
        connecting = false;
        if(device != null) {
            device.disconnect();
        }
    }

    @Override
    public int getState() {
        return 4;
    }

    @Override
    public void onAdapterOn() {
        super.onAdapterOn();
        pendingRemovals.clear();
    }

    @Override
    public void onAdapterTurningOff() {
        super.onAdapterTurningOff();
        pendingRemovals.clear();
    }

    @Override
    public void onGattConnectionStarted(BluetoothGatt gatt) {
        super.onGattConnectionStarted(gatt);
        // The timeout must be cancelled before leaving this state, or it would later disconnect a
        // live session.
        host.cancelPending(timeoutTask);
        this.host.setBrushState(new GattConnectTask(host, device, gatt));
    }

    @Override
    public void onGattConnectionStopped() {
        super.onGattConnectionStopped();
        host.cancelPending(timeoutTask);
        this.host.setBrushState(new ScanningState(host));
    }

    @Override
    public void onGattError(int errorCode, String description) {
        super.onGattError(errorCode, description);
        abortConnection();
    }

    @Override
    public void onLeScan(ScanResult scanResult) {
        super.onLeScan(scanResult);
        final String address = scanResult.getDevice().getAddress();
        // Scan results are ignored while a connection attempt is pending.
        if(connecting) {
            return;
        }
        final Runnable runnable;
        // The first sighting reports the brush. Later sightings only restart its loss timer.
        if (!pendingRemovals.containsKey(address)){
            listener.onBrushFound(new BrushDevice(scanResult));
            runnable = new Runnable() {
                @Override
                public void run() {
                    pendingRemovals.remove(address);
                    listener.onBrushLost(address);
                }
            };
            pendingRemovals.put(address, runnable);
        } else {
            runnable = pendingRemovals.get(address);
            host.cancelPending(runnable);
        }
        // A brush is reported lost 1000 ms after its last advert. For example, adverts at 0, 600
        // and 1200 ms give a loss at 2200 ms.
        host.postDelayed(runnable, 1000);
    }
}
